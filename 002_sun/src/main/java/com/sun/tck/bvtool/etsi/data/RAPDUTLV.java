package com.sun.tck.bvtool.etsi.data;

import com.sun.tck.bvtool.etsi.gsm.ETSITags;
import com.sun.tck.bvtool.etsi.tlv.RawTLV;

/**
 * R-APDU TLV of the expanded format of ETSI TS 102 226: the data and status word of one response
 * APDU.
 */
public class RAPDUTLV extends RawTLV {

    public RAPDUTLV() {
        setTagInternal(ETSITags.R_APDU_TAG, "R-APDU");
    }
}

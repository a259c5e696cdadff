package com.sun.tck.bvtool.etsi.data;

import com.sun.tck.bvtool.etsi.gsm.ETSITags;
import com.sun.tck.bvtool.etsi.tlv.RawTLV;

/**
 * C-APDU TLV of the expanded format of ETSI TS 102 226: the bytes of one command APDU.
 */
public class CAPDUTLV extends RawTLV {

    public CAPDUTLV() {
        setTagInternal(ETSITags.C_APDU_TAG, "C-APDU");
    }
}

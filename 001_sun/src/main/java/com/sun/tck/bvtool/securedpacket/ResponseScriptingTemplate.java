package com.sun.tck.bvtool.securedpacket;

import com.sun.tck.bvtool.etsi.ETSITags;
import com.sun.tck.bvtool.tlv.ConstructedTLV;

/**
 * Response scripting template of the expanded format of ETSI TS 102 226: the number of executed
 * C-APDUs and the R-APDU TLVs.
 */
public class ResponseScriptingTemplate extends ConstructedTLV {

    public ResponseScriptingTemplate() {
        setTagInternal(ETSITags.RESPONSE_SCRIPT_TEMPLATE_TAG, "ResponseScriptingTemplate");
    }
}

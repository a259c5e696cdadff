package com.sun.tck.bvtool.etsi.data;

import com.sun.tck.bvtool.etsi.gsm.ETSITags;
import com.sun.tck.bvtool.etsi.tlv.ConstructedTLV;

/**
 * Response scripting template of the expanded format of ETSI TS 102 226: the number of executed
 * C-APDUs and the R-APDU TLVs.
 */
public class ResponseScriptingTemplate extends ConstructedTLV {

    public ResponseScriptingTemplate() {
        setTagInternal(ETSITags.RESPONSE_SCRIPT_TEMPLATE_TAG, "ResponseScriptingTemplate");
    }
}

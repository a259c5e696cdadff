package com.sun.tck.bvtool.etsi.data;

import com.sun.tck.bvtool.etsi.gsm.ETSITags;
import com.sun.tck.bvtool.etsi.tlv.ConstructedTLV;

/**
 * Command scripting template of the expanded format of ETSI TS 102 226: C-APDU TLVs and their
 * action TLVs.
 */
public class CommandScriptingTemplate extends ConstructedTLV {

    public CommandScriptingTemplate() {
        setTagInternal(ETSITags.COMMAND_SCRIPT_TEMPLATE_TAG, "CommandScriptingTemplate");
    }
}

package com.sun.tck.bvtool.securedpacket;

import com.sun.tck.bvtool.etsi.ETSITags;
import com.sun.tck.bvtool.tlv.ConstructedTLV;

/**
 * Command scripting template of the expanded format of ETSI TS 102 226: C-APDU TLVs and their
 * action TLVs.
 */
public class CommandScriptingTemplate extends ConstructedTLV {

    public CommandScriptingTemplate() {
        setTagInternal(ETSITags.COMMAND_SCRIPT_TEMPLATE_TAG, "CommandScriptingTemplate");
    }
}

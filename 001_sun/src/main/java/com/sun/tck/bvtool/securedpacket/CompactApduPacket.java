package com.sun.tck.bvtool.securedpacket;

import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.tck.bvtool.tlv.TreeNode;

/**
 * Command packet in the compact format of ETSI TS 102 226: its secured data is the command APDUs
 * one after another.
 */
public class CompactApduPacket extends CommandPacket {

    public CompactApduPacket(CommandAPDU... apdus) {
        for (int i = 0; i < apdus.length; i++) {
            add("apdu-" + i, new TreeNode.Data("apdu-" + i, apdus[i].getBytes()));
        }
    }
}

/*
 * Command packet with tag 0x01 and a CommandHeader. The empty form uses TAR 0, and the form
 * wrapping a TLV uses TAR 0xB20100.
 */
package com.sun.tck.bvtool.securedpacket;

import com.sun.tck.bvtool.tlv.TLV;

public class CommandPacket extends SecuredPacketTLV {
    public CommandPacket(){
        setTagInternal((byte)0x01, "CommandPacket");
        header.setTAR(0);
    }
    public CommandPacket(TLV tlv){
        setTagInternal((byte)0x01, "CommandPacket");
        add(tlv);
        header.setTAR(0xB20100);
    }

    @Override
    protected Header createHeader() {
        return new CommandHeader();
    }
}

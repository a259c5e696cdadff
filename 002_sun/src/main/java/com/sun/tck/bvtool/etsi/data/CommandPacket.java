/*
 * Secured packet with tag 0x01 whose header is a CommandHeader; the constructor taking a TLV adds
 * it as secured data and sets TAR 0xB20100, the other sets TAR 0.
 */
package com.sun.tck.bvtool.etsi.data;

import com.sun.tck.bvtool.etsi.tlv.TLV;

public class CommandPacket extends SecuredPacketTLV {
    public CommandPacket() {
        setTagInternal((byte) 0x01, "CommandPacket");
        header.setTAR(0);
    }

    public CommandPacket(TLV data) {
        setTagInternal((byte) 0x01, "CommandPacket");
        add(data);
        header.setTAR(0xB20100);
    }

    protected Header createHeader() {
        return new CommandHeader();
    }
}

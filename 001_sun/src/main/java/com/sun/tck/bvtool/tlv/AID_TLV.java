/*
 * TLV whose value is an applet ID. It keeps an AppletID view of the value bytes alongside the raw
 * data.
 */
package com.sun.tck.bvtool.tlv;

import com.sun.javacard.cjck.userinterface.AppletID;

public class AID_TLV extends RawTLV {

    private AppletID aid;

    public AID_TLV(byte tag, byte[] data) {
        super(tag, data);
        this.aid = new AppletID(data);
    }

    public AID_TLV(byte tag, AppletID aid) {
        super(tag, aid.getBytes());
        this.aid = aid;
    }

    public AID_TLV() {
    }

    public AppletID getAID() {
        return aid;
    }

    @Override
    public void decodeData(TLVPrototypeFactory processor, TLVBuffer in) throws Exception {
        super.decodeData(processor, in);
        // Rebuilt after the superclass decode, so that getAID reflects the bytes just decoded
        // rather than a value set at construction.
        this.aid = new AppletID(data);
    }

    @Override
    public String toString() {
        return "AID_TLV{" + aid + '}';
    }


}

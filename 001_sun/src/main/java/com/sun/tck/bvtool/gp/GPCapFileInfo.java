package com.sun.tck.bvtool.gp;

import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.tck.bvtool.tlv.RawTLV;
import com.sun.tck.bvtool.tlv.TLV;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A CAP file as it is loaded on a card, with its Load File Data Block in the TLV types of this
 * layer; the file is read by com.sun.tck.bvtool.etsi.gp.GPCapFileInfo.
 */
public class GPCapFileInfo {

    private final String text;

    public final AppletID packageAID;

    /** The Load File Data Block. */
    public final TLV data;

    private GPCapFileInfo(com.sun.tck.bvtool.etsi.gp.GPCapFileInfo info) {
        text = info.toString();
        packageAID = info.packageAID;
        data = new RawTLV((byte) 0xC4, info.components);
    }

    /**
     * @throws IOException if the file can not be read or is not a CAP file
     */
    public static GPCapFileInfo createData(PrintWriter out, String capFile) throws IOException {
        return new GPCapFileInfo(com.sun.tck.bvtool.etsi.gp.GPCapFileInfo.createData(out, capFile));
    }

    public String toString() {
        return text;
    }
}

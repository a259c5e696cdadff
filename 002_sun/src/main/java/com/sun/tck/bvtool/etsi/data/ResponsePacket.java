package com.sun.tck.bvtool.etsi.data;

import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.tck.bvtool.etsi.gsm.ETSITags;
import com.sun.tck.bvtool.etsi.tlv.TLVBuffer;
import com.sun.tck.bvtool.etsi.tlv.TLVPrototypeFactory;
import com.sun.tck.bvtool.tlv.TreeNode;

import java.util.ArrayList;

/**
 * Response packet of ETSI TS 102 225 with a ResponseHeader. In the compact form (no tag, two
 * length bytes) its secured data is the number of executed commands and the R-APDU of the last
 * one (ETSI TS 102 226), kept as the list "response-apdus"; otherwise it holds TLVs.
 */
public class ResponsePacket extends SecuredPacketTLV {

    public ResponsePacket() {
        this(false);
    }

    public ResponsePacket(boolean isCompact) {
        this.isCompact = isCompact;
        setTagInternal(ETSITags.RPI_TAG, "ResponsePacket");
    }

    @Override
    protected Header createHeader() {
        return new ResponseHeader();
    }

    @Override
    protected void decodeSecuredData(TLVPrototypeFactory processor, TLVBuffer in) throws Exception {
        if (!isCompact) {
            super.decodeSecuredData(processor, in);
            return;
        }
        in.reset();
        ArrayList<ResponseAPDU> apdus = new ArrayList<ResponseAPDU>();
        if (in.available() > 0) {
            addByte("number-of-executed-commands", in.read());
        }
        if (in.available() > 0) {
            apdus.add(new ResponseAPDU(in.readArray(in.available())));
        }
        add("response-apdus", new TreeNode.Value("response-apdus", apdus));
    }
}

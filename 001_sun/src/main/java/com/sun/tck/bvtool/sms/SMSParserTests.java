/*
 * Standalone main program that decodes a fixed hex string as a proactive command, using a TLV
 * prototype factory around a Card built from a fresh CardState and fixed arguments, and prints the
 * decoded tree to standard output; any failure propagates out of main.
 */
package com.sun.tck.bvtool.sms;

import com.sun.tck.bvtool.etsi.ProactiveCommandTLV;
import com.sun.tck.bvtool.terminal.Card;
import com.sun.tck.bvtool.terminal.CardState;
import com.sun.tck.bvtool.tlv.TLVBuffer;
import com.sun.tck.bvtool.tlv.TLVPrototypeFactory;
import com.sun.tck.me.utils.Utils;

public class SMSParserTests {

    public static void main(String[] args) throws Exception {
        ProactiveCommandTLV tlv = new ProactiveCommandTLV();
        byte[] data = Utils.parse(
                "d02a81030113008202818305008b1d51010a81445566777900f6a710027100000b0a00000000000000010002");
        tlv.decode(
                new TLVPrototypeFactory(
                new Card(
                new CardState(), "8986012345123450050", 1,
                "123456789012345678901234567890123456789012345678", "123456789012345678901234567890123456789012345678")),
                new TLVBuffer(data));
        System.out.println(tlv);
    }
}

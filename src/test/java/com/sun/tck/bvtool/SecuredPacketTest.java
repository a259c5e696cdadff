package com.sun.tck.bvtool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.tck.bvtool.etsi.data.ResponseHeader;
import com.sun.tck.bvtool.etsi.gp.ExternalAuthenticator;
import com.sun.tck.bvtool.etsi.gsm.ProactiveCommandTLV;
import com.sun.tck.bvtool.etsi.tlv.TLVBuffer;
import com.sun.tck.bvtool.etsi.tlv.TLVPrototypeFactory;
import com.sun.tck.bvtool.terminal.Card;
import com.sun.tck.bvtool.terminal.CardState;
import com.sun.tck.me.utils.Utils;

import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** SMS secured packets, proactive commands and the GP MAC, as the card services use them. */
class SecuredPacketTest {

    static final String KID = "404142434445464748494A4B4C4D4E4F";
    static final String KIC = "505152535455565758595A5B5C5D5E5F";

    @Test
    void smsMainDecodesItsProactiveCommand() throws Exception {
        String out = TLVTest.runMain("com.sun.tck.bvtool.sms.SMSParserTests");
        assertTrue(out.startsWith("ProactiveCommandTLV{"), out);
        assertTrue(out.contains("type-of-command=SEND SHORT MESSAGE(0x13)"), out);
        assertTrue(out.contains("phone=4455667797)"), out);
        assertTrue(out.contains("command-header=ResponseHeader{TAR=0x0 CNTR=0x1 PCNTR=0x0 status=CNTR_LOW(0x2)"), out);
    }

    /** An address of 11 digits takes six octets, the last one ending in the F filler. */
    @Test
    void smsWithAnOddDigitAddressDecodesTheFieldsAfterIt() throws Exception {
        String even = decodeSms("d02a81030113008202818305008b1d51010a81445566777900f6a710027100000b0a00000000000000010002");
        String odd = decodeSms("d02b81030113008202818305008b1e51010b814455667779f900f6a710027100000b0a00000000000000010002");
        assertTrue(even.contains("phone=4455667797)"), even);
        assertTrue(odd.contains("phone=44556677979f)"), odd);
        assertTrue(even.contains("TP-PID=0x00"), even);
        assertEquals(even.substring(even.indexOf("TP-PID")), odd.substring(odd.indexOf("TP-PID")));
        byte[] address = Utils.parse("0b814455667779f9");
        assertEquals(com.sun.tck.bvtool.sms.Phone.parseTP_DA(new com.sun.tck.bvtool.tlv.TLVBuffer(address)).toString(),
                com.sun.tck.bvtool.etsi.data.sms.Phone.parseTP_DA(new TLVBuffer(address)).toString());
    }

    private static String decodeSms(String command) throws Exception {
        com.sun.tck.bvtool.etsi.ProactiveCommandTLV tlv = new com.sun.tck.bvtool.etsi.ProactiveCommandTLV();
        tlv.decode(new com.sun.tck.bvtool.tlv.TLVPrototypeFactory(new Card(new CardState(), "8986012345123450050", 1, KID, KIC)),
                new com.sun.tck.bvtool.tlv.TLVBuffer(Utils.parse(command)));
        return tlv.toString();
    }

    /** Both layers read a destination address's swapped digits in order and encode them back as read. */
    @Test
    void phoneReadsAndEncodesSwappedDigits() throws Exception {
        byte[] address = Utils.parse("0a81445566779f");
        com.sun.tck.bvtool.sms.Phone phone =
                com.sun.tck.bvtool.sms.Phone.parseTP_DA(new com.sun.tck.bvtool.tlv.TLVBuffer(address));
        com.sun.tck.bvtool.etsi.data.sms.Phone etsiPhone =
                com.sun.tck.bvtool.etsi.data.sms.Phone.parseTP_DA(new TLVBuffer(address));
        assertTrue(phone.toString().endsWith("phone=44556677f9)"), phone.toString());
        assertEquals(phone.toString(), etsiPhone.toString());
        assertEquals("81445566779f", Utils.canonize(phone.toBytes()));
        assertEquals("81445566779f", Utils.canonize(etsiPhone.toBytes()));
    }

    @Test
    void externalAuthenticatorMainPrintsItsMac() throws Exception {
        assertEquals("5c8732cf6773e309", TLVTest.runMain("com.sun.tck.bvtool.etsi.gp.ExternalAuthenticator"));
        // the answer to a card's INITIALIZE UPDATE, with the value the first commit expects
        ExternalAuthenticator auth = new ExternalAuthenticator("4041424344454647 48494A4B4C4D4E4F", null);
        CommandAPDU apdu = auth.createAnswer(Utils.parse("1122334455667788"),
                Utils.parse("00001048 2591b33c 2938ff02 00003d02 9c31c789 109159b6 9dd1e8f7"));
        assertEquals("84820000106cabf34acfaa6ccbf3463ebd51ae8a55", Utils.canonize(apdu.getBytes()));
    }

    /** Both layers build the SMS-PP envelope of a ciphered and checksummed command packet. */
    @Test
    void securedCommandPacketIsBuilt() throws Exception {
        Card card = new Card(new CardState(), "8986012345123450050", 1, KID, KIC);
        card.setSecurityLevel(5);
        CommandAPDU[] apdus = {new CommandAPDU(Utils.parse("80E60C0000")), new CommandAPDU(Utils.parse("80F21000024F00"))};
        byte[] script = Utils.parse("80E60C0000 80F21000024F00");

        checkPacket(card, com.sun.tck.bvtool.etsi.data.sms.SMS_PP_TLV.create(card, 104, apdus).get(0).toByteArray(), script);
        checkPacket(card, com.sun.tck.bvtool.sms.SMS_PP_TLV.create(card, 104, apdus).get(0).toByteArray(), script);
    }

    private static void checkPacket(Card card, byte[] sms, byte[] script) throws Exception {
        byte[] tpdu = value(value(sms, 0xD1), 0x8B);
        int ud = 2 + 1 + (tpdu[1] + 1) / 2 + 2 + 7 + 1; // header, TP-OA, PID, DCS, SCTS, UDL
        assertEquals("027000", Utils.canonize(tpdu, ud, 3)); // command packet header element
        byte[] packet = Arrays.copyOfRange(tpdu, ud + 3, tpdu.length);
        assertEquals(packet.length - 2, ((packet[0] & 0xFF) << 8) | (packet[1] & 0xFF)); // CPL
        assertEquals(21, packet[2]); // CHL: 13 header bytes and an 8-byte checksum
        // SPI, KIc and KID (key version 1, two-key triple DES), TAR
        assertEquals(String.format("%04x", card.encodeSPI() & 0xFFFF) + "1515000000", Utils.canonize(packet, 3, 7));

        byte[] clear = des(Cipher.DECRYPT_MODE, KIC, Arrays.copyOfRange(packet, 10, packet.length));
        assertEquals(card.getCounter(), (int) Long.parseLong(Utils.canonize(clear, 0, 5), 16)); // CNTR
        int pcntr = clear[5];
        assertEquals(0, (script.length + 6 + pcntr) % 8); // PCNTR pads the ciphered part to whole blocks
        assertArrayEquals(script, Arrays.copyOfRange(clear, 14, 14 + script.length));

        byte[] signed = new byte[(10 + 6 + script.length + pcntr + 7) / 8 * 8];
        System.arraycopy(packet, 0, signed, 0, 10);
        System.arraycopy(clear, 0, signed, 10, 6);
        System.arraycopy(clear, 14, signed, 16, script.length + pcntr);
        byte[] mac = des(Cipher.ENCRYPT_MODE, KID, signed);
        assertArrayEquals(Arrays.copyOfRange(mac, mac.length - 8, mac.length), Arrays.copyOfRange(clear, 6, 14));
    }

    /** Two-key triple DES in CBC mode from a zero chaining value. */
    private static byte[] des(int mode, String key, byte[] data) throws Exception {
        byte[] k = Utils.parse(key + key.substring(0, 16));
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** The value of the first TLV with tag among tlvs, all with one-byte tags and lengths. */
    private static byte[] value(byte[] tlvs, int tag) {
        int i = 0;
        while ((tlvs[i] & 0xFF) != tag) {
            i += 2 + (tlvs[i + 1] & 0xFF);
        }
        return Arrays.copyOfRange(tlvs, i + 2, i + 2 + (tlvs[i + 1] & 0xFF));
    }

    /** Both layers print a command packet that they read with the SPI, KIc and KID it carries, not the card's current ones. */
    @Test
    void readCommandPacketShowsItsOwnHeader() throws Exception {
        Card card = new Card(new CardState(), "8986012345123450050", 1, KID, KIC);
        card.setSecurityLevel(4);
        com.sun.tck.bvtool.etsi.data.CommandPacket etsi =
                new com.sun.tck.bvtool.etsi.data.CommandPacket(new com.sun.tck.bvtool.etsi.tlv.RawTLV((byte) 0x22, "80E60C0000"));
        etsi.init(card);
        byte[] etsiBytes = etsi.toByteArray();
        com.sun.tck.bvtool.securedpacket.CommandPacket packet =
                new com.sun.tck.bvtool.securedpacket.CommandPacket(new com.sun.tck.bvtool.tlv.RawTLV((byte) 0x22, "80E60C0000"));
        packet.init(card);
        byte[] bytes = packet.toByteArray();
        String spi = "SPI=" + com.sun.tck.bvtool.tlv.TLVUtils.toBinaryString(card.encodeSPI(), 2, " ");

        card.setSecurityLevel(6); // another counter mode, still without ciphering
        etsi = new com.sun.tck.bvtool.etsi.data.CommandPacket();
        etsi.init(card);
        etsi.decode(new TLVPrototypeFactory(card), new TLVBuffer(etsiBytes));
        packet = new com.sun.tck.bvtool.securedpacket.CommandPacket();
        packet.init(card);
        packet.decode(new com.sun.tck.bvtool.tlv.TLVPrototypeFactory(card), new com.sun.tck.bvtool.tlv.TLVBuffer(bytes));
        assertTrue(etsi.toString().contains(spi), etsi.toString());
        assertTrue(packet.toString().contains(spi), packet.toString());
    }

    /** A ciphered command packet in the tagged form, whose length takes two bytes, is read back as it was written. */
    @Test
    void longTaggedCommandPacketIsReadBack() throws Exception {
        Card card = new Card(new CardState(), "8986012345123450050", 1, KID, KIC);
        card.setSecurityLevel(5);
        com.sun.tck.bvtool.etsi.data.CommandPacket packet =
                new com.sun.tck.bvtool.etsi.data.CommandPacket(new com.sun.tck.bvtool.etsi.tlv.RawTLV((byte) 0x22, new byte[140]));
        packet.init(card);
        packet.setCompactMode(false);
        byte[] bytes = packet.toByteArray();
        assertEquals("0181a8", Utils.canonize(bytes, 0, 3));

        com.sun.tck.bvtool.etsi.data.CommandPacket read = new com.sun.tck.bvtool.etsi.data.CommandPacket();
        read.init(card);
        read.setCompactMode(false);
        read.decode(new TLVPrototypeFactory(card), new TLVBuffer(bytes));
        assertTrue(read.toString().contains("C-APDU(0x22) Value=0x" + "00".repeat(140) + "}"), read.toString());
    }

    /** A fetched SEND SHORT MESSAGE carrying the card's response packet, read at the paths SMSChannel reads. */
    @Test
    void responsePacketIsDecoded() throws Exception {
        Card card = new Card(new CardState(), "8986012345123450050", 1, KID, KIC);
        byte[] fetched = Utils.parse("d035 810301130082028183 8b2a"
                + "51010a814455667779 00f6a7 1d 027100" // SMS-SUBMIT, its user data header
                + "0018 12 000000 0000000007 00 00 1122334455667788" // RPL, RHL, TAR, CNTR, PCNTR, status, CC
                + "01 01029000"); // executed commands, the last R-APDU
        ProactiveCommandTLV tlv = new ProactiveCommandTLV();
        tlv.decode(new TLVPrototypeFactory(card), new TLVBuffer(fetched));

        ResponseHeader header = (ResponseHeader) tlv.get("SMS-TPDU/response/command-header");
        assertEquals(ResponseHeader.POR_OK, header.status());
        assertEquals(7, header.getCNTR());
        assertTrue(header.toString().endsWith("RC/CC/DS=0x1122334455667788}"), header.toString());
        List<ResponseAPDU> apdus = (List<ResponseAPDU>) tlv.get("SMS-TPDU/response/response-apdus");
        assertEquals(1, apdus.size());
        assertEquals(0x9000, apdus.get(0).sw());
        assertEquals("0102", Utils.canonize(apdus.get(0).getResponseData()));
    }
}

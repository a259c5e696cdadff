package com.sun.tck.bvtool.terminal.standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * STAND-IN, not a real card: the card in a StandInReader. It plays a GlobalPlatform card manager
 * as far as the tool's GP and ETSI card services use one: SELECT, the secure channel handshake
 * (INITIALIZE UPDATE, and EXTERNAL AUTHENTICATE whose host cryptogram it checks with its static
 * key 404142..4F; the C-MAC is not checked), INSTALL, LOAD, DELETE and GET STATUS listing what was
 * loaded and installed; over the contact interface these need the handshake first. It also takes
 * the SMS-PP download ENVELOPE (concatenated messages too) with a command packet of ETSI TS 102
 * 225 in the compact format: it deciphers it with its static key when the SPI says so, checks the
 * counter as the SPI says (the RC/CC/DS is not checked), runs the APDUs in it, and hands the
 * response packet (ciphered if the SPI asks so) in a SEND SHORT MESSAGE to FETCH. What was loaded
 * and installed is kept in memory while the program runs. Any other command gets 9000.
 */
public class StandInCard extends Card {

    /** The card manager's AID. */
    static final byte[] CARD_MANAGER = hex("A000000003000000");

    /** The static key of the secure channel, the one cards are delivered with. */
    private static final byte[] STATIC_KEY = hex("404142434445464748494A4B4C4D4E4F");

    private static final int OK = 0x9000;

    private final StandInReader reader;

    private final ATR atr = new ATR(hex("3B8080010101"));

    private final SecureRandom random = new SecureRandom();

    /** Package AID to the AIDs of the applets installed from it, in the order of loading. */
    private final Map<String, List<String>> packages = new LinkedHashMap<String, List<String>>();

    private boolean connected;

    private String selected;

    private int sequenceCounter = 1;

    private byte[] hostChallenge;

    private byte[] cardChallenge;

    private boolean authenticated;

    private String loading;

    /** The proactive command that FETCH hands out. */
    private byte[] proactive;

    /** The parts of a concatenated short message received so far. */
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();

    /** The counter of the last command packet run. */
    private long smsCounter;

    private final CardChannel basicChannel = new CardChannel() {
        public Card getCard() {
            return StandInCard.this;
        }

        public int getChannelNumber() {
            return 0;
        }

        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            return new ResponseAPDU(StandInCard.this.transmit(command.getBytes()));
        }

        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
            byte[] bytes = new byte[command.remaining()];
            command.get(bytes);
            byte[] answer = StandInCard.this.transmit(bytes);
            response.put(answer);
            return answer.length;
        }

        public void close() throws CardException {
            throw new IllegalStateException("the basic channel can not be closed");
        }
    };

    StandInCard(StandInReader reader) {
        this.reader = reader;
    }

    synchronized void powerOn() {
        connected = true;
    }

    /** A card that loses power forgets its session. */
    synchronized void powerOff() {
        connected = false;
        selected = null;
        authenticated = false;
        hostChallenge = null;
        proactive = null;
    }

    public ATR getATR() {
        return atr;
    }

    public String getProtocol() {
        return "T=0";
    }

    public CardChannel getBasicChannel() {
        return basicChannel;
    }

    public CardChannel openLogicalChannel() throws CardException {
        throw new CardException("no logical channels");
    }

    public void beginExclusive() {
    }

    public void endExclusive() {
    }

    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        throw new CardException("no control commands");
    }

    public void disconnect(boolean reset) {
        if (reset) {
            powerOff();
        }
    }

    private byte[] transmit(byte[] command) throws CardException {
        if (!reader.isCardPresent()) {
            throw new CardException(reader.getName() + ": the card was removed");
        }
        synchronized (this) {
            if (!connected) {
                throw new IllegalStateException(reader.getName() + ": the card is disconnected");
            }
            return process(new CommandAPDU(command), false);
        }
    }

    /**
     * @param remote true for a command that came in an SMS: its security is the packet's, so no
     * secure channel is needed
     */
    private byte[] process(CommandAPDU apdu, boolean remote) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int sw;
        try {
            switch (apdu.getINS()) {
                case 0xA4:
                    sw = select(apdu.getData());
                    break;
                case 0x50:
                    sw = initializeUpdate(apdu.getData(), out);
                    break;
                case 0x82:
                    sw = externalAuthenticate(apdu.getData());
                    break;
                case 0xE6:
                case 0xE8:
                case 0xE4:
                case 0xF2:
                    if (!remote && !authenticated) {
                        sw = 0x6982;
                        break;
                    }
                    sw = apdu.getINS() == 0xE6 ? install(apdu.getP1(), apdu.getData(), out)
                            : apdu.getINS() == 0xE8 ? load(apdu.getP1(), out)
                            : apdu.getINS() == 0xE4 ? delete(apdu.getP2(), apdu.getData(), out)
                            : getStatus(apdu.getP1(), apdu.getP2(), apdu.getData(), out);
                    break;
                case 0xC2:
                    sw = remote ? 0x6D00 : envelope(apdu.getData());
                    break;
                case 0x12:
                    sw = fetch(out);
                    break;
                default:
                    sw = OK;
            }
        } catch (RuntimeException ex) {
            // data that is cut short or badly formed
            out.reset();
            sw = 0x6A80;
        }
        out.write(sw >> 8);
        out.write(sw);
        return out.toByteArray();
    }

    private int select(byte[] aid) {
        authenticated = false;
        String name = text(aid);
        if (aid.length > 0 && text(CARD_MANAGER).startsWith(name)) {
            selected = text(CARD_MANAGER);
            return OK;
        }
        for (List<String> applets : packages.values()) {
            if (applets.contains(name)) {
                selected = name;
                return OK;
            }
        }
        return 0x6A82;
    }

    /**
     * The answer: key diversification data (10), key information (2), sequence counter (2), card
     * challenge (6), card cryptogram (8).
     */
    private int initializeUpdate(byte[] challenge, ByteArrayOutputStream out) {
        if (!text(CARD_MANAGER).equals(selected) || challenge.length != 8) {
            return 0x6985;
        }
        hostChallenge = challenge;
        cardChallenge = new byte[6];
        random.nextBytes(cardChallenge);
        out.write(new byte[10], 0, 10);
        out.write(0x01);
        out.write(0x02);
        out.write(sequenceCounter >> 8);
        out.write(sequenceCounter);
        out.write(cardChallenge, 0, 6);
        byte[] cryptogram = cryptogram(concat(hostChallenge, counter(), cardChallenge));
        out.write(cryptogram, 0, 8);
        return OK;
    }

    /**
     * Checks the host cryptogram, the first 8 bytes of the data.
     */
    private int externalAuthenticate(byte[] data) {
        if (hostChallenge == null || data.length < 8) {
            return 0x6985;
        }
        byte[] expected = cryptogram(concat(counter(), cardChallenge, hostChallenge));
        hostChallenge = null;
        if (!Arrays.equals(expected, Arrays.copyOf(data, 8))) {
            return 0x6300;
        }
        sequenceCounter++;
        authenticated = true;
        return OK;
    }

    private byte[] counter() {
        return new byte[] {(byte) (sequenceCounter >> 8), (byte) sequenceCounter};
    }

    /**
     * The last block of triple DES CBC over the 16 bytes and 0x80 padding, with the session
     * encryption key derived from the static key and the sequence counter.
     */
    private byte[] cryptogram(byte[] data) {
        byte[] derivation = new byte[16];
        derivation[0] = 0x01;
        derivation[1] = (byte) 0x82;
        System.arraycopy(counter(), 0, derivation, 2, 2);
        byte[] padded = Arrays.copyOf(data, 24);
        padded[16] = (byte) 0x80;
        byte[] result = des3(des3(STATIC_KEY, derivation), padded);
        return Arrays.copyOfRange(result, 16, 24);
    }

    private static byte[] des3(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"),
                    new IvParameterSpec(new byte[8]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * P1 02: for load (package AID first); 04 or 0C: for install (package, module and instance
     * AIDs); 08: make selectable.
     */
    private int install(int p1, byte[] data, ByteArrayOutputStream out) {
        ByteBuffer in = ByteBuffer.wrap(data);
        String packageAid = text(lv(in));
        if (p1 == 0x02) {
            if (packages.containsKey(packageAid)) {
                return 0x6985;
            }
            loading = packageAid;
        } else if ((p1 & 0x04) != 0) {
            lv(in);
            String instance = text(lv(in));
            List<String> applets = packages.get(packageAid);
            if (applets == null) {
                return 0x6A88;
            }
            if (isInstalled(instance)) {
                return 0x6985;
            }
            applets.add(instance);
        }
        out.write(0);
        return OK;
    }

    private boolean isInstalled(String instance) {
        for (List<String> applets : packages.values()) {
            if (applets.contains(instance)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The package of the last INSTALL for load is loaded with the block that has bit 8 of P1 set.
     */
    private int load(int p1, ByteArrayOutputStream out) {
        if (loading == null) {
            return 0x6985;
        }
        if ((p1 & 0x80) != 0) {
            packages.put(loading, new ArrayList<String>());
            loading = null;
        }
        out.write(0);
        return OK;
    }

    /**
     * Deletes an applet, or a package; a package with applets only when P2 asks for related
     * objects too.
     */
    private int delete(int p2, byte[] data, ByteArrayOutputStream out) {
        ByteBuffer in = ByteBuffer.wrap(data);
        if (in.get() != 0x4F) {
            return 0x6A80;
        }
        String aid = text(lv(in));
        List<String> applets = packages.get(aid);
        if (applets != null) {
            if (!applets.isEmpty() && (p2 & 0x80) == 0) {
                return 0x6985;
            }
            packages.remove(aid);
        } else {
            boolean found = false;
            for (List<String> list : packages.values()) {
                found |= list.remove(aid);
            }
            if (!found) {
                return 0x6A88;
            }
        }
        out.write(0);
        return OK;
    }

    /**
     * P1 80: the card manager, 40: the applets, 20 and 10: the packages; the search is tag 4F
     * with the start of the AIDs wanted. Bit 2 of P2 asks for TLV records (E3), else each record
     * is the AID as LV, the life cycle state and the privileges.
     */
    private int getStatus(int p1, int p2, byte[] data, ByteArrayOutputStream out) {
        ByteBuffer in = ByteBuffer.wrap(data);
        String prefix = in.remaining() > 0 && in.get() == 0x4F ? text(lv(in)) : "";
        List<String> aids = new ArrayList<String>();
        int lifeCycle;
        if (p1 == 0x80) {
            aids.add(text(CARD_MANAGER));
            lifeCycle = 0x0F;
        } else if (p1 == 0x40) {
            for (List<String> applets : packages.values()) {
                aids.addAll(applets);
            }
            lifeCycle = 0x07;
        } else if (p1 == 0x20 || p1 == 0x10) {
            aids.addAll(packages.keySet());
            lifeCycle = 0x01;
        } else {
            return 0x6A86;
        }
        boolean found = false;
        for (String aid : aids) {
            if (!aid.startsWith(prefix)) {
                continue;
            }
            found = true;
            byte[] bytes = hex(aid);
            if ((p2 & 0x02) != 0) {
                byte[] record = concat(new byte[] {0x4F, (byte) bytes.length}, bytes,
                        new byte[] {(byte) 0x9F, 0x70, 0x01, (byte) lifeCycle, (byte) 0xC5, 0x01, 0x00});
                out.write(0xE3);
                out.write(record.length);
                out.write(record, 0, record.length);
            } else {
                out.write(bytes.length);
                out.write(bytes, 0, bytes.length);
                out.write(lifeCycle);
                out.write(0);
            }
        }
        return found ? OK : 0x6A88;
    }

    /**
     * An SMS-PP download (D1) whose short message holds a command packet, or a part of one: when
     * the packet is whole, the APDUs in it are run and the response packet waits, in a SEND SHORT
     * MESSAGE, for FETCH (91xx tells its length).
     */
    private int envelope(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data);
        byte[] tpdu = null;
        ByteBuffer download = ByteBuffer.wrap(tlv(in, 0xD1));
        while (download.hasRemaining()) {
            int tag = download.get() & 0x7F;
            byte[] value = lv(download);
            if (tag == 0x0B) {
                tpdu = value;
            }
        }
        in = ByteBuffer.wrap(tpdu);
        in.get();
        int digits = in.get() & 0xFF;
        byte[] address = new byte[2 + (digits + 1) / 2];
        in.position(1);
        in.get(address);
        in.position(in.position() + 1 + 1 + 7);
        int userDataLength = in.get() & 0xFF;
        int headerLength = in.get() & 0xFF;
        ByteBuffer header = ByteBuffer.wrap(tpdu, in.position(), headerLength);
        in.position(in.position() + headerLength);
        byte[] part = new byte[userDataLength - 1 - headerLength];
        in.get(part);
        int parts = 1;
        int number = 1;
        while (header.hasRemaining()) {
            int element = header.get();
            byte[] value = lv(header);
            if (element == 0x00) {
                parts = value[1];
                number = value[2];
            }
        }
        if (number == 1) {
            message.reset();
        }
        message.write(part, 0, part.length);
        if (number < parts) {
            return OK;
        }
        byte[] sms = concat(new byte[] {0x41, 0x00}, address, new byte[] {0x7F, (byte) 0xF6});
        byte[] userData = concat(new byte[] {0x02, 0x71, 0x00}, runPacket(message.toByteArray()));
        sms = concat(sms, new byte[] {(byte) userData.length}, userData);
        byte[] body = concat(hex("810301130082028183"), new byte[] {(byte) 0x8B}, length(sms.length), sms);
        proactive = concat(new byte[] {(byte) 0xD0}, length(body.length), body);
        return 0x9100 | proactive.length;
    }

    /**
     * Runs a command packet (ETSI TS 102 225): CPL (2), CHL, SPI (2), KIc, KID, TAR (3), then,
     * ciphered when the SPI says so, CNTR (5), PCNTR, RC/CC/DS and the APDUs one after another.
     * The counter is checked as the SPI says. Returns the response packet: RPL (2), RHL, TAR,
     * then, ciphered when the SPI asks for a ciphered PoR, CNTR, PCNTR, the status, the number of
     * APDUs run and the answer to the last one.
     */
    private byte[] runPacket(byte[] packet) {
        ByteBuffer in = ByteBuffer.wrap(packet);
        in.getShort();
        int headerLength = in.get() & 0xFF;
        int spi = in.get() & 0xFF;
        boolean cipheredAnswer = (in.get() & 0x10) != 0;
        int kic = in.get() & 0xFF;
        in.get();
        byte[] tar = new byte[3];
        in.get(tar);
        boolean ciphered = (spi & 0x04) != 0;
        byte[] secured = Arrays.copyOfRange(packet, in.position(), packet.length);
        if (ciphered) {
            secured = cipher(kic, Cipher.DECRYPT_MODE, secured);
        }
        in = ByteBuffer.wrap(secured);
        long received = ((long) in.get() & 0xFF) << 32 | in.getInt() & 0xFFFFFFFFL;
        int padding = in.get() & 0xFF;
        in.position(6 + headerLength - 13);
        byte[] commands = Arrays.copyOfRange(secured, in.position(), secured.length - padding);
        int mode = (spi >> 3) & 0x03;
        int status = mode == 2 && received <= smsCounter || mode == 3 && received <= smsCounter ? 0x02
                : mode == 3 && received > smsCounter + 1 ? 0x03 : 0x00;
        byte[] result = new byte[0];
        if (status == 0) {
            if (mode != 0) {
                smsCounter = received;
            }
            byte[] last = new byte[0];
            int count = 0;
            in = ByteBuffer.wrap(commands);
            while (in.hasRemaining()) {
                last = process(new CommandAPDU(nextApdu(in)), true);
                count++;
                int sw1 = last[last.length - 2] & 0xFF;
                if (sw1 != 0x90 && sw1 != 0x91 && sw1 != 0x61 && sw1 != 0x62 && sw1 != 0x63) {
                    break;
                }
            }
            result = concat(new byte[] {(byte) count}, last);
        }
        byte[] data = concat(new byte[] {(byte) (received >> 32), (byte) (received >> 24), (byte) (received >> 16),
            (byte) (received >> 8), (byte) received, 0, (byte) status}, result);
        if (cipheredAnswer) {
            int pad = (8 - data.length % 8) % 8;
            data = Arrays.copyOf(data, data.length + pad);
            data[5] = (byte) pad;
            data = cipher(kic, Cipher.ENCRYPT_MODE, data);
        }
        byte[] response = concat(new byte[] {10}, tar, data);
        return concat(new byte[] {(byte) (response.length >> 8), (byte) response.length}, response);
    }

    /**
     * A command APDU of a compact command packet: a command with data has Lc, the data and, but
     * for case 3, Le; one without data only Le.
     */
    private static byte[] nextApdu(ByteBuffer in) {
        int start = in.position();
        int ins = in.get(start + 1) & 0xFF;
        in.position(start + 4);
        int p3 = in.get() & 0xFF;
        if (WITH_DATA.indexOf(ins) >= 0) {
            in.position(in.position() + p3);
            // then Le, unless the command has none (case 3) and the next command begins here
            if (in.hasRemaining() && !isHeader(in)) {
                in.get();
            }
        }
        return Arrays.copyOfRange(in.array(), start, in.position());
    }

    /** The instructions whose commands carry data. */
    private static final List<Integer> WITH_DATA = Arrays.asList(0xA4, 0xE6, 0xE8, 0xE4, 0xF2);

    /** The instructions that a command packet may hold. */
    private static final List<Integer> INSTRUCTIONS = Arrays.asList(0xA4, 0xE6, 0xE8, 0xE4, 0xF2, 0xCA);

    /**
     * @return whether a command header (CLA 00, 80 or 84 and a known INS) begins at the position
     */
    private static boolean isHeader(ByteBuffer in) {
        int cla = in.remaining() > 1 ? in.get(in.position()) & 0xFF : -1;
        return (cla == 0x00 || cla == 0x80 || cla == 0x84) && INSTRUCTIONS.contains(in.get(in.position() + 1) & 0xFF);
    }

    /**
     * DES or triple DES in CBC mode, chosen by the KIc's algorithm bits, with the static key.
     */
    private static byte[] cipher(int kic, int mode, byte[] data) {
        try {
            boolean des = (kic & 0x0C) == 0;
            Cipher cipher = Cipher.getInstance(des ? "DES/CBC/NoPadding" : "DESede/CBC/NoPadding");
            byte[] key = des ? Arrays.copyOf(STATIC_KEY, 8) : concat(STATIC_KEY, Arrays.copyOf(STATIC_KEY, 8));
            cipher.init(mode, new SecretKeySpec(key, des ? "DES" : "DESede"), new IvParameterSpec(new byte[8]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The value of the BER-TLV with that tag.
     */
    private static byte[] tlv(ByteBuffer in, int tag) {
        if ((in.get() & 0xFF) != tag) {
            throw new IllegalArgumentException("tag");
        }
        return lv(in);
    }

    private static byte[] length(int length) {
        return length < 0x80 ? new byte[] {(byte) length} : new byte[] {(byte) 0x81, (byte) length};
    }

    private int fetch(ByteArrayOutputStream out) {
        if (proactive == null) {
            return 0x6F00;
        }
        out.write(proactive, 0, proactive.length);
        proactive = null;
        return OK;
    }

    /**
     * A length (one byte, or 81 and one byte) and that many bytes.
     */
    private static byte[] lv(ByteBuffer in) {
        int length = in.get() & 0xFF;
        if (length == 0x81) {
            length = in.get() & 0xFF;
        }
        byte[] value = new byte[length];
        in.get(value);
        return value;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static String text(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}

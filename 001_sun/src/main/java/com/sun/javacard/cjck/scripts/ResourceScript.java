/*
 * Copies a resource to the card and back over a test-only APDU protocol, then checks the echoed
 * bytes against a golden file. setArguments takes the input and golden file names from "-in" and
 * "-out", and setCardProxyArguments supplies the test directory and the applet to select;
 * runScript needs both first. runScript turns the input text into bytes with loadData and sends
 * them with sendResourceToCard in START, PROGRESS and END commands. It reads them back with
 * receiveResourceFromCard and compares them byte by byte with the golden file. The compareResults
 * overloads run the same comparison for callers but throw instead of returning a status.
 */
package com.sun.javacard.cjck.scripts;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.invoke.CardProxyArguments;
import com.sun.javacard.cjck.invoke.CustomizableScript;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.javatest.Status;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class ResourceScript extends StdScript implements CustomizableScript {
    /**
     * Caps the number of byte tokens loadData accepts at 32767, so a resource length always fits
     * in the two length bytes of the START command.
     */
    public static final int MAX_RESOURCE = Short.MAX_VALUE;

    public static final short SW_TEST_PASSED = (short) 0x9B00;

    /**
     * Largest number of resource bytes carried by one PROGRESS command.
     */
    private static final int CHUNK_SIZE = 32;

    private static final byte CLA_JCRE_TEST = ((byte) 0x80);

    private static final byte INS_DO_TESTS = ((byte) 0x20);

    private static final byte INS_DATA_TO_CARD = ((byte) 0x40);

    private static final byte INS_DATA_FROM_CARD = ((byte) 0x30);

    /**
     * START, PROGRESS and END go in P1 and mark the phase of a transfer in either direction.
     */
    private static final byte START = ((byte) 0x01);

    private static final byte PROGRESS = ((byte) 0x02);

    private static final byte END = ((byte) 0x04);

    private String fileName;

    private String goldenFileName;

    private CardProxyArguments args;

    /**
     * Returns an error status without sending anything if the resource cannot be read. Once
     * transfer starts, every command is sent with 0x9B00 as the expected status word, and the card
     * gets the resource id only in the END command.
     */
    public Status sendResourceToCard(InputStream in, byte id)
            throws ScriptFailException, CardProxyException {

        byte[] data;
        try {
            data = loadData(in);
        } catch (IOException e) {
            e.printStackTrace();
            return Status.error(I18n.getString("can.not.load.resource"));
        }

        // Fixed-layout command: Lc 2, then the length big-endian, then Le 0x7F. For example, a
        // 300-byte resource sends 0x01 0x2C.
        CommandAPDU apdu = new CommandAPDU(new byte[] {
                CLA_JCRE_TEST,
                INS_DATA_TO_CARD,
                START,
                (byte) 0x0,
                (byte) 0x2,
                (byte) (data.length >> 8),
                (byte) (data.length & 0x0FF),
                (byte) 0x7F});

        sendAPDU(apdu, (short) 0x9B00);

        int offset = 0;
        int len;
        // Splits the data into chunks of at most CHUNK_SIZE bytes. For example, 70 bytes go out as
        // 32, 32 and 6.
        while (offset < data.length) {
            len = data.length - offset;
            len = len > CHUNK_SIZE ? CHUNK_SIZE : len;
            // Five header bytes (CLA, INS, P1, P2, Lc) followed by the chunk, with Lc equal to the
            // chunk length.
            byte[] sent = new byte[len + 5];
            sent[0] = CLA_JCRE_TEST;
            sent[1] = INS_DATA_TO_CARD;
            sent[2] = PROGRESS;
            sent[3] = 0;
            sent[4] = (byte) len;
            System.arraycopy(data, offset, sent, 5, len);

            sendAPDU(new CommandAPDU(sent), (short) 0x9B00);
            offset += len;
        }

        sendAPDU(new CommandAPDU(new byte[] {
                CLA_JCRE_TEST,
                INS_DATA_TO_CARD,
                END,
                id}), (short) 0x9B00);
        return Status.passed("");
    }

    /**
     * Asks the card for resource id with a START command whose Le is 2. The answer must be exactly
     * two length bytes plus the two status bytes, with status 0x9B00; otherwise it logs the status
     * and length and fails.
     */
    public byte[] receiveResourceFromCard(byte id)
            throws ScriptFailException, CardProxyException {

        CommandAPDU apdu = new CommandAPDU(new byte[] {
                CLA_JCRE_TEST,
                INS_DATA_FROM_CARD,
                START,
                id,
                (byte) 0x2});

        ResponseAPDU answer = sendAPDU(apdu);

        byte[] resp = answer.getBytes();

        if (!(answer.sw() == 0x9B00 && resp.length == 4)) {
            log(I18n.getString("receive.resource.from.card.answer", Integer.toHexString(answer.sw())));
            log(I18n.getString("receive.resource.from.card.res.length", Integer.toHexString(resp.length)));
            throw new ScriptFailException(I18n.getString("error.communication"));
        }

        // Rebuilds the length big-endian, masking each byte so sign extension cannot leak in. For
        // example, 0x01 0x2C gives an array of 300 bytes.
        byte[] data = new byte[(resp[0] << 8 & 0xFF00)
                | (resp[1] & 0x00FF)];
        int offset = 0;
        int len;

        // Each PROGRESS command asks for up to 0x7F bytes, and the last two bytes of the answer
        // are the status word. The loop fails if the status is not 0x9B00 or if the card sends
        // more than the announced length.
        while (offset < data.length) {
            apdu = new CommandAPDU(new byte[] {
                    CLA_JCRE_TEST,
                    INS_DATA_FROM_CARD,
                    PROGRESS,
                    (byte) 0x0,
                    (byte) 0x7F});
            answer = sendAPDU(apdu);
            resp = answer.getBytes();
            len = resp.length - 2;

            if (answer.sw() != 0x9B00
                    || offset + len > data.length) {
                throw new ScriptFailException(
                        I18n.getString("error.communication"));
            }
            System.arraycopy(resp, 0, data, offset, len);
            offset += len;
        }

        // P1 value 4 is the END phase, and it closes the read of this id.
        sendAPDU(new CommandAPDU(new byte[] {
                CLA_JCRE_TEST,
                INS_DATA_FROM_CARD,
                (byte) 4,
                id}), (short) 0x9B00);

        return data;
    }

    /**
     * Parses a text resource made of whitespace-separated hex tokens, such as "0x1A 0x2b // note".
     * Text after "//" on each line is dropped. A newline goes before each line so the last token
     * of one line never joins the first token of the next. Only the low byte of each value is
     * kept, so "0x1FF" becomes 0xFF. Tokens without a 0x or 0X prefix raise ScriptFailException,
     * and a one-character token makes charAt throw StringIndexOutOfBoundsException.
     */
    protected byte[] loadData(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuffer buff = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null) {
            int pos = line.indexOf("//");
            if (pos >= 0) {
                line = line.substring(0, pos);
            }
            buff.append("\n");
            buff.append(line);
        }

        StringTokenizer bytes = new StringTokenizer(buff.toString(),
                "\n\t ");
        int length = bytes.countTokens();

        // The token count is checked before allocation, so an oversized file fails with
        // IllegalArgumentException.
        if (length > MAX_RESOURCE) {
            throw new IllegalArgumentException(
                    I18n.getString("invalid.length", Integer.toHexString(MAX_RESOURCE)));
        }

        byte[] data = new byte[length];
        for (int i = 0; i < data.length; i++) {
            String token = bytes.nextToken();

            if (token.charAt(0) == '0' && (token.charAt(1) == 'x'
                    || token.charAt(1) == 'X')) {
                data[i] = (byte) Integer.parseInt(token.substring(2), 16);
            } else {
                throw new ScriptFailException(Status.error(
                        I18n.getString("incorrect.format", token)));
            }
        }

        return data;
    }

    /**
     * Stops one short of the end so that every flag it matches still has a value to consume with
     * ++i. A trailing flag with no value and any unknown arguments are ignored.
     */
    @Override
    public void setArguments(String[] args) {
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equalsIgnoreCase("-in")) {
                fileName = args[++i];
            } else if (args[i].equalsIgnoreCase("-out")) {
                goldenFileName = args[++i];
            }
        }
    }

    /**
     * Turns any exception, including a missing file or a failed transfer, into an error status.
     * The nested finally closes the golden stream even if closing the input stream throws. The
     * resource always uses id 0.
     */
    @Override
    public Status runScript() throws CardProxyException {
        try {
            select(args.getExecuteClass());

            FileInputStream in = new FileInputStream(new File(args.getTestDir(), fileName));
            FileInputStream out = null;
            byte[] result;
            byte[] golden;
            try {
                out = new FileInputStream(new File(args.getTestDir(), goldenFileName));

                //send sample resource to card and check whether can be received.
                Status status = sendResourceToCard(in, (byte) 0x00);
                if (!status.isPassed()) {
                    return status;
                }

                result = receiveResourceFromCard((byte) 0x00);
                golden = loadData(out);
            } finally {
                try {
                    in.close();
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }

            // Checking the lengths first keeps the byte loop from indexing past the end of golden.
            if (result.length != golden.length) {
                log(I18n.getString("incorrect.return.length", Integer.toHexString(golden.length),
                    Integer.toHexString(result.length)));
                return Status.failed(I18n.getString("incorrect.return.length.1"));
            }

            Status status = Status.passed("");
            // Keeps going after a mismatch so that every differing byte is logged. The failed
            // status names the last differing offset.
            for (int i = 0; i < result.length; i++) {
                if (result[i] != golden[i]) {
                    log(I18n.getString("incorrect.result", Integer.toHexString(i),
                        new Byte(golden[i]), new Byte(result[i])));
                    status = Status.failed(I18n.getString("incorrect.result.1", Integer.toHexString(i)));
                }
            }

            return status;

        } catch (Exception e) {
            e.printStackTrace();
            return Status.error(e.toString());
        }
    }

    /**
     * Compares length bytes starting at each offset. It rejects ranges that run past either array,
     * logs every difference, and throws one ScriptFailException carrying the failed status.
     */
    public void compareResults(byte[] result, int resultOffset, byte[] expected, int expectedOffset, int length) {
        if (resultOffset + length > result.length
                || expectedOffset + length > expected.length) {
            throw new ScriptFailException(I18n.getString("inconsistent.length"));
        }

        Status status = Status.passed("");
        for (int i = 0; i < length; i++) {
            if (result[resultOffset + i] != expected[expectedOffset + i]) {
                log(I18n.getString("incorrect.result", Integer.toHexString(resultOffset + i),
                    new Byte(expected[expectedOffset + i]), new Byte(result[resultOffset + i])));

                status = Status.failed(I18n.getString("incorrect.result.1",
                    Integer.toHexString(resultOffset + i)));
            }
        }

        if (!status.isPassed()) {
            throw new ScriptFailException(status);
        }
    }

    /**
     * Compares against the golden file starting at its first byte, so the file may be longer than
     * length.
     */
    public void compareResults(byte[] result, int resultOffset, int length, String goldenFileName)
            throws IOException {
        FileInputStream in = new FileInputStream(new File(args.getTestDir(), goldenFileName));
        byte[] expec;
        try {
            expec = loadData(in);
        } finally {
            in.close();
        }
        compareResults(result, resultOffset, expec, 0, length);
    }

    /**
     * Requires the golden file and the result to be exactly the same length, then rereads the file
     * through the offset overload to compare every byte.
     */
    public void compareResults(byte[] result, String goldenFileName)
            throws IOException {
        FileInputStream in = new FileInputStream(
            new File(args.getTestDir(), goldenFileName));
        byte[] data;
        try {
            data = loadData(in);
        } finally {
            in.close();
        }
        if (data.length != result.length) {
            throw new ScriptFailException(I18n.getString("incorrect.length",
               Integer.toHexString(result.length), Integer.toHexString(data.length)));
        }

        compareResults(result, 0, result.length, goldenFileName);
    }

    @Override
    public void setCardProxyArguments(CardProxyArguments arguments) {
        args = arguments;
    }
}

// Stand-in for the reference kit's APDU script tool (the real one can't be had): reads an APDU
// script. A statement ends with ';': "powerup;", "powerdown;", "sleep(<ms>);" or an APDU as bytes
// "CLA INS P1 P2 Lc <Lc data bytes> Le;" (each byte like 0x80 or 128); "//" starts a comment
// that runs to the end of the line.
package com.sun.javacard.apdutool;

import com.sun.javacard.apduio.Apdu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public class ScriptParser {
    private final BufferedReader in;
    private final Deque<ScriptCommand> pending = new ArrayDeque<ScriptCommand>();
    private final StringBuilder statement = new StringBuilder();
    private int line;

    public ScriptParser(InputStream in) {
        this.in = new BufferedReader(new InputStreamReader(in));
    }

    /** The next command, or null at the end of the script. */
    public ScriptCommand getScriptCommand() throws IOException, ParseException {
        while (pending.isEmpty()) {
            String text = in.readLine();
            if (text == null) {
                if (statement.toString().trim().length() > 0) throw new ParseException("line " + line + ": missing ';'");
                return null;
            }
            line++;
            int comment = text.indexOf("//");
            if (comment >= 0) {
                pending.add(new ScriptCommand(5, text.substring(comment + 2)));
                text = text.substring(0, comment);
            }
            for (int semi; (semi = text.indexOf(';')) >= 0; text = text.substring(semi + 1)) {
                statement.append(' ').append(text, 0, semi);
                pending.add(command(statement.toString().trim()));
                statement.setLength(0);
            }
            statement.append(' ').append(text);
        }
        return pending.poll();
    }

    private ScriptCommand command(String s) throws ParseException {
        String lower = s.toLowerCase().replaceAll("\\s+", "");
        if (lower.equals("powerup")) return new ScriptCommand(1, null);
        if (lower.equals("powerdown")) return new ScriptCommand(2, null);
        try {
            if (lower.startsWith("sleep(") && lower.endsWith(")")) {
                return new ScriptCommand(3, Integer.valueOf(lower.substring(6, lower.length() - 1)));
            }
            String[] t = s.split("\\s+");
            byte[] b = new byte[t.length];
            for (int i = 0; i < t.length; i++) b[i] = (byte) Integer.decode(t[i]).intValue();
            int lc = b.length > 4 ? b[4] & 0xff : -1;
            if (b.length != 6 + lc) throw new ParseException("line " + line + ": an APDU is CLA INS P1 P2 Lc data Le: " + s);
            Apdu apdu = new Apdu();
            apdu.command = Arrays.copyOf(b, 4);
            apdu.setDataIn(Arrays.copyOfRange(b, 5, 5 + lc));
            apdu.Le = b[b.length - 1] & 0xff;
            return new ScriptCommand(4, apdu);
        } catch (NumberFormatException e) {
            throw new ParseException("line " + line + ": " + s);
        }
    }
}

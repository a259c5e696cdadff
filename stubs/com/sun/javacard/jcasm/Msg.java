// Stand-in for the kit's assembler (the real one can't be had): its message printer and hex
// helpers, only what the mask generator calls. Texts come from the mask generator's Messages
// bundle; a key it lacks is printed with its arguments.
package com.sun.javacard.jcasm;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Msg {

    public static final String eol = System.lineSeparator();

    private static String text(String key, Object[] args) {
        try {
            return MessageFormat.format(ResourceBundle.getBundle("com.sun.javacard.jcasm.mask.Messages").getString(key),
                    args == null ? new Object[0] : args);
        } catch (MissingResourceException e) {
            return key + (args == null ? "" : " " + Arrays.toString(args));
        }
    }

    public static void info(String text) {
        System.out.println(text);
    }

    public static void info(String key, Object[] args) {
        System.out.println(text(key, args));
    }

    /** Prints the error and counts it in Globals.errors. */
    public static void error(String key, Object[] args) {
        System.err.println("error: " + text(key, args));
        Globals.errors++;
    }

    public static String toHexString(byte b) {
        return String.format("0x%02X", b & 0xff);
    }

    public static String toHexString(byte[] bytes, String separator) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            s.append(i == 0 ? "" : separator).append(toHexString(bytes[i]));
        }
        return s.toString();
    }

    public static String toAddressString(int address) {
        return String.format("0x%04X", address);
    }

    /** The value's low two bytes, high first, each followed by ", ". */
    public static String to16BitHexString(int value) {
        return toHexString((byte) (value >> 8)) + ", " + toHexString((byte) value) + ", ";
    }

    /** The value's four bytes, high first, each followed by ", ". */
    public static String to32BitHexString(int value) {
        return to16BitHexString(value >> 16) + to16BitHexString(value);
    }
}

/*
 * Sorts ISO 7816 status words into OK, warning, execution error, checking error or a catch-all
 * USER type. Two yes/no checks are built on that sorting.
 */
package com.sun.tck.bvtool.etsi.gsm;

public class StatusCodes {
    public enum Type {USER, OK, WARNING, EXECUTION_ERROR, CHECKING_ERROR};

    /**
     * The 0x62–0x66 cases must come before the 6xxx test, or they would count as checking errors.
     * For example, 0x6A82 is a CHECKING_ERROR, 0x6581 an EXECUTION_ERROR, and 0x9110 is USER.
     */
    public static Type getType(int sw)  {
        if (sw == 0x9000) {
            return Type.OK;
        }

        switch (0xff00 & sw) {
            case 0x6100:
                return Type.OK;
            case 0x6200:
            case 0x6300:
                return Type.WARNING;
            case 0x6400:
            case 0x6500:
            case 0x6600:
                return Type.EXECUTION_ERROR;
        }

        if ((0xf000 & sw) == 0x6000) {
            return Type.CHECKING_ERROR;
        }

        return Type.USER;
    }

    public static boolean isError(int sw) {
        Type type = getType(sw);
        return type == Type.CHECKING_ERROR || type == Type.EXECUTION_ERROR;
    }


    public static boolean isOkOrWarning(int sw) {
        Type type = getType(sw);
       return type == Type.OK || type == Type.WARNING;
    }


}

// Stand-in for the kit's assembler (the real one can't be had): its shared settings and counters,
// only those the mask generator's Main reads and sets.
package com.sun.javacard.jcasm;

public class Globals {
    public static int mode;
    public static int target;
    public static boolean debug;
    public static int debugLevel;
    public static int errors;
    public static int warnings;
}

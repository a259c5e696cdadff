// Stand-in for the kit's cref211 output formatter (the real one can't be had): the cref layout,
// written under a cref211 title.
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.Msg;

import java.io.BufferedReader;
import java.io.IOException;

public class Cref211OutputFormatter extends CrefOutputFormatter {

    public Cref211OutputFormatter(BufferedReader config) throws IOException {
        super(config);
    }

    String title() {
        return "/* ROM mask for cref211: package table at " + Msg.toAddressString(cof.currentRomAddr) + " */";
    }
}

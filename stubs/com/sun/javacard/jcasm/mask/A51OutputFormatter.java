// Stand-in for the kit's a51 output formatter (the real one can't be had): the cref layout, written
// as 8051 assembler source, a label and DB lines per table.
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.Msg;

import java.io.BufferedReader;
import java.io.IOException;

public class A51OutputFormatter extends CrefOutputFormatter {

    public A51OutputFormatter(BufferedReader config) throws IOException {
        super(config);
    }

    String title() {
        return "; ROM mask for a51: package table at " + Msg.toAddressString(cof.currentRomAddr);
    }

    String table(String name, CharSequence body) {
        StringBuilder s = new StringBuilder(name + ":" + Msg.eol);
        for (String line : body.toString().split("\\R")) {
            String comment = line.replaceAll("^.*?/\\*(.*)\\*/.*$|^[^/]*$", "$1").trim();
            String bytes = line.replaceAll("/\\*.*?\\*/", "").replaceAll("[\\s,]+$", "").replaceAll("^[\\s,]+", "");
            if (bytes.length() > 0) s.append("\tDB\t").append(bytes.replaceAll("\\s*,\\s*", ", "));
            if (comment.length() > 0) s.append(bytes.length() > 0 ? "\t; " : "; ").append(comment);
            if (bytes.length() > 0 || comment.length() > 0) s.append(Msg.eol);
        }
        return s.toString();
    }
}

// Stand-in for the kit's size output formatter (the real one can't be had): a text report of each
// package's applets, methods and code bytes as linked, and the mask's total.
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class SizeOutputFormatter extends OutputFormatter {

    private final StringBuilder report = new StringBuilder();

    public SizeOutputFormatter(BufferedReader config) throws IOException {
        super(config);
    }

    public void format(RomMask mask) {
        for (JCPackage p : mask.packages) {
            int size = 0;
            for (JCMethod m : p.methods) size += m.size;
            report.append(p.getName() + ": " + p.appletCount() + " applet(s), " + p.methods.size()
                    + " method(s), " + size + " code bytes" + Msg.eol);
        }
        report.append("total: " + mask.packages.size() + " package(s), " + mask.codeEnd + " code bytes" + Msg.eol);
    }

    public void write(OutputStream os) throws IOException {
        os.write(report.toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}

// Stand-in for the reference kit's scriptgen program (the real one can't be had), run as
// "java com.sun.javacard.scriptgen.Main [options] -o <script> <CAP file>". It writes the APDU
// script that loads the CAP file into the simulator stand-in (com.sun.javacard.cref.Main): a
// comment, "0x80 0xB0 0x00 0x00 0x00 0x7F;" (load begins), the CAP file's bytes in blocks of
// "0x80 0xB2 0x00 0x00 <Lc> <up to 128 bytes> 0x7F;", and "0x80 0xBA 0x00 0x00 0x00 0x7F;" (load
// ends). Other options are accepted and ignored. Exit status 0, or 1 with the error on stderr.
package com.sun.javacard.scriptgen;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Main {

    public static void main(String[] args) {
        String script = null, cap = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-o") && i + 1 < args.length) script = args[++i];
            else if (!args[i].startsWith("-")) cap = args[i];
        }
        try {
            if (script == null || cap == null) throw new IOException("usage: Main [options] -o <script> <CAP file>");
            byte[] bytes = Files.readAllBytes(new File(cap).toPath());
            ZipEntry first = new ZipInputStream(new ByteArrayInputStream(bytes)).getNextEntry();
            if (first == null || !first.getName().equals("package.properties")) throw new IOException(cap + " is not a CAP file");
            StringBuilder s = new StringBuilder("// load " + cap + "\n0x80 0xB0 0x00 0x00 0x00 0x7F;\n");
            for (int off = 0; off < bytes.length; off += 128) {
                int n = Math.min(128, bytes.length - off);
                s.append(String.format("0x80 0xB2 0x00 0x00 0x%02X", n));
                for (int i = off; i < off + n; i++) s.append(String.format(" 0x%02X", bytes[i] & 0xff));
                s.append(" 0x7F;\n");
            }
            Files.writeString(new File(script).toPath(), s.append("0x80 0xBA 0x00 0x00 0x00 0x7F;\n"));
        } catch (IOException e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }
}

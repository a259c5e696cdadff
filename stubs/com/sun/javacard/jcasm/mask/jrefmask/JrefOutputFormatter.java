// Stand-in for the kit's jref output formatter (the real one can't be had): the mask as a zip, one
// "<package>/mask.txt" entry per package (its AID, version, applets and linked methods), and with
// -debuginfo the packages' debug files as "debug/<n>.msk".
package com.sun.javacard.jcasm.mask.jrefmask;

import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.mask.OutputFormatter;
import com.sun.javacard.jcasm.mask.RomMask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class JrefOutputFormatter extends OutputFormatter {

    private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

    public JrefOutputFormatter(BufferedReader config) throws IOException {
        super(config);
    }

    public void format(RomMask mask) {
        for (JCPackage p : mask.packages) {
            StringBuilder s = new StringBuilder("package " + p.getName() + " " + p.getIdentifier().getAid() + " "
                    + p.getIdentifier().getMajorVersion() + "." + p.getIdentifier().getMinorVersion() + Msg.eol);
            for (AppletDeclarator a : p.applets) s.append("applet " + a + Msg.eol);
            for (JCMethod m : p.methods) s.append("method " + m + Msg.eol);
            entries.put(p.getName() + "/mask.txt", s.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    public void writeDebugInfo(Vector<File> debugFiles) {
        for (int i = 0; i < debugFiles.size(); i++) {
            try {
                entries.put("debug/" + i + ".msk", Files.readAllBytes(debugFiles.get(i).toPath()));
            } catch (IOException e) {
                Msg.error("maskJref.1", new Object[] {debugFiles.get(i)});
            }
        }
    }

    public void write(OutputStream os) throws IOException {
        ZipOutputStream zos = (ZipOutputStream) os;
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            zos.putNextEntry(new ZipEntry(e.getKey()));
            zos.write(e.getValue());
            zos.closeEntry();
        }
    }
}

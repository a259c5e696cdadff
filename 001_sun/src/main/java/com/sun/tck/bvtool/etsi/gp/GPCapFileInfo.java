package com.sun.tck.bvtool.etsi.gp;

import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.tck.bvtool.etsi.tlv.RawTLV;
import com.sun.tck.bvtool.etsi.tlv.TLV;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A CAP file as it is loaded on a card: the package AID, read from its Header component, and the
 * Load File Data Block (tag C4), its components one after another in the order of loading. A CAP
 * file is a zip that holds each component as a file (Header.cap, Directory.cap, ...).
 */
public class GPCapFileInfo {

    /** The components that are loaded, in the order of loading; Descriptor and Debug are not. */
    private static final String[] COMPONENTS = {"Header", "Directory", "Import", "Applet", "Class",
        "Method", "StaticField", "Export", "ConstantPool", "RefLocation"};

    /** The first four bytes of the Header component's data. */
    private static final int MAGIC = 0xDECAFFED;

    private final String name;

    public final AppletID packageAID;

    /** The components, in the order of loading. */
    public final byte[] components;

    /** The Load File Data Block. */
    public final TLV data;

    private GPCapFileInfo(String name, AppletID packageAID, byte[] components) {
        this.name = name;
        this.packageAID = packageAID;
        this.components = components;
        this.data = new RawTLV((byte) 0xC4, components);
    }

    /**
     * Reads the CAP file, telling its components on out.
     *
     * @throws IOException if the file can not be read or is not a CAP file
     */
    public static GPCapFileInfo createData(PrintWriter out, String capFile) throws IOException {
        ZipFile zip = new ZipFile(capFile);
        try {
            ByteArrayOutputStream loadFile = new ByteArrayOutputStream();
            byte[] header = read(zip, "Header.cap");
            // Header: tag (1), size (2), magic (4), minor and major version, flags, then the
            // package: minor and major version, AID length and AID.
            if (header == null || header.length < 13 || header[0] != 1
                    || ByteBuffer.wrap(header, 3, 4).getInt() != MAGIC) {
                throw new IOException(capFile + " is not a CAP file: it has no valid Header component");
            }
            for (String component : COMPONENTS) {
                byte[] bytes = component.equals("Header") ? header : read(zip, component + ".cap");
                if (bytes == null) {
                    continue;
                }
                out.println("CAP component " + component + ": " + bytes.length + " bytes");
                loadFile.write(bytes);
            }
            byte[] aid = Arrays.copyOfRange(header, 13, 13 + (header[12] & 0xFF));
            GPCapFileInfo info = new GPCapFileInfo(capFile, new AppletID(aid), loadFile.toByteArray());
            out.println("CAP file " + info);
            return info;
        } finally {
            zip.close();
        }
    }

    /**
     * @return the bytes of the first entry of that name, in whatever folder; null if none
     */
    private static byte[] read(ZipFile zip, String name) throws IOException {
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.getName().equals(name) || entry.getName().endsWith("/" + name)) {
                InputStream in = zip.getInputStream(entry);
                try {
                    return in.readAllBytes();
                } finally {
                    in.close();
                }
            }
        }
        return null;
    }

    public String toString() {
        return name + " (package " + packageAID + ", " + components.length + " bytes)";
    }
}

// Stand-in for the kit's cref output formatter (the real one can't be had): it lays the package
// table out after the code through PackageTableEntry and AppletInfo, and writes it as C arrays:
// the package table objects, the package entry references, the object table (the ROM address of
// each reference), the exported method references and the packages' component locations.
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class CrefOutputFormatter extends OutputFormatter {

    static CrefOutputFormatter cof;
    static ObjectManager objectManager;
    static ExportedRefManager exportedRefManager;

    int currentRomAddr;
    StringBuffer rom_AidAndPkgTblEntries = new StringBuffer();
    private final StringBuffer packageRefs = new StringBuffer();
    private final StringBuffer locations = new StringBuffer();

    public CrefOutputFormatter(BufferedReader config) throws IOException {
        super(config);
        cof = this;
        objectManager = new ObjectManager();
        exportedRefManager = new ExportedRefManager();
    }

    /** Component 0 is a package's code; this layout has no other component, so 1-3 are empty. */
    public void format(RomMask mask) {
        currentRomAddr = mask.codeEnd;
        Vector<PackageTableEntry> entries = new Vector<PackageTableEntry>();
        for (JCPackage p : mask.packages) {
            PackageTableEntry entry = new PackageTableEntry(p);
            rom_AidAndPkgTblEntries.append("/* AID of package " + p.getName() + " */" + Msg.eol);
            entry.pkgAID = PackageTableManager.createAIDObject(p.getIdentifier().getAid().toByteArray(), false);
            entry.setPkgNameInfo(p.getName().getBytes(StandardCharsets.ISO_8859_1));
            for (AppletDeclarator a : p.applets) entry.setAppletInformation(a);
            int size = 0;
            for (JCMethod m : p.methods) size += m.size;
            entry.setPackageComponentLocation(0, p.methods.isEmpty() ? 0 : p.methods.get(0).getRelocAddr(), size);
            for (int c = 1; c < 4; c++) entry.setPackageComponentLocation(c, 0, 0);
            packageRefs.append(Msg.to16BitHexString(entry.addToMask()));
            entries.add(entry);
        }
        int loc = currentRomAddr;
        for (PackageTableEntry entry : entries) loc += entry.addPackageLocInfoToMask(locations, loc);
    }

    String table(String name, CharSequence body) {
        return "const unsigned char " + name + "[] = {" + Msg.eol + body + Msg.eol + "};" + Msg.eol;
    }

    String title() {
        return "/* ROM mask for cref: package table at " + Msg.toAddressString(cof.currentRomAddr) + " */";
    }

    public void write(OutputStream os) throws IOException {
        String text = title() + Msg.eol
                + table("rom_package_objects", rom_AidAndPkgTblEntries)
                + table("rom_package_table", packageRefs)
                + table("rom_object_table", objectManager.table)
                + table("rom_exported_refs", exportedRefManager.table)
                + table("rom_component_locations", locations);
        os.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Hands out object references, from 1, and keeps the ROM address of each. */
    static class ObjectManager {
        final StringBuffer table = new StringBuffer();
        private int count;

        int addObject(int romAddr) {
            table.append(Msg.to16BitHexString(romAddr));
            return ++count;
        }
    }

    /** Hands out references, from 0, to methods whose address does not fit 2 bytes. */
    static class ExportedRefManager {
        final StringBuffer table = new StringBuffer();
        private final Vector<JCMethod> methods = new Vector<JCMethod>();

        int getExportedReference(JCMethod m) {
            if (!methods.contains(m)) {
                methods.add(m);
                table.append(Msg.to32BitHexString(m.getRelocAddr()));
            }
            return methods.indexOf(m);
        }
    }
}

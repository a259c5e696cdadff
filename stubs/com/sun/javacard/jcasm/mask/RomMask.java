// Stand-in for the kit's mask generator (the real one can't be had): the packages of one mask and
// the end of the code that MaskLinker lays out for them.
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.JCPackage;

import java.util.Vector;

public class RomMask {
    public final Vector<JCPackage> packages = new Vector<JCPackage>();
    public int codeEnd;

    public void addPackage(JCPackage pack) {
        packages.addElement(pack);
    }
}

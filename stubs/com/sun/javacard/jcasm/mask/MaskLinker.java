// Stand-in for the kit's mask linker (the real one can't be had): it lays the packages' methods
// out one after another from ROM address 0 and reports an applet whose class has no install method.
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

public class MaskLinker {

    public static void link(RomMask mask) {
        int addr = 0;
        for (JCPackage p : mask.packages) {
            for (JCMethod m : p.methods) {
                m.setRelocAddr(addr);
                addr += m.size;
            }
            for (AppletDeclarator a : p.applets) {
                if (a.resolve() == null) {
                    Msg.error("maskLinker.1", new Object[] {p.getName() + "/" + a.getName()});
                }
            }
        }
        mask.codeEnd = addr;
    }
}

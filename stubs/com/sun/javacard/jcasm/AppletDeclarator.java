// Stand-in for the kit's assembler (the real one can't be had): an applet line of a .jca file's
// .applet block ("<AID> <class>;").
package com.sun.javacard.jcasm;

public class AppletDeclarator {
    private final AID aid;
    private final String name;
    private final JCPackage pack;

    AppletDeclarator(AID aid, String name, JCPackage pack) {
        this.aid = aid;
        this.name = name;
        this.pack = pack;
    }

    public AID getAid() {
        return aid;
    }

    public String getName() {
        return name;
    }

    /** The install method of the applet's class in its package, or null if it has none. */
    public JCMethod resolve() {
        for (JCMethod m : pack.methods) {
            if (m.className.equals(name) && m.name.equals("install")) {
                return m;
            }
        }
        return null;
    }

    public String toString() {
        return aid + " " + name;
    }
}

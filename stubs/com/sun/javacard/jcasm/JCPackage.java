// Stand-in for the kit's assembler (the real one can't be had): a package read from a .jca file.
package com.sun.javacard.jcasm;

import java.util.Vector;

public class JCPackage {
    private final String name;
    PackageIdentifier identifier;
    public final Vector<AppletDeclarator> applets = new Vector<AppletDeclarator>();
    public final Vector<JCMethod> methods = new Vector<JCMethod>();

    JCPackage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PackageIdentifier getIdentifier() {
        return identifier;
    }

    public int appletCount() {
        return applets.size();
    }

    public String toString() {
        return "package " + name + " " + identifier.getAid() + " " + identifier.getMajorVersion() + "."
                + identifier.getMinorVersion() + " applets " + applets + " methods " + methods;
    }
}

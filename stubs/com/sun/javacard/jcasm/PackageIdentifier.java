// Stand-in for the kit's assembler (the real one can't be had): a package's AID and version.
package com.sun.javacard.jcasm;

public class PackageIdentifier {
    private final AID aid;
    private final int major;
    private final int minor;

    PackageIdentifier(AID aid, int major, int minor) {
        this.aid = aid;
        this.major = major;
        this.minor = minor;
    }

    public AID getAid() {
        return aid;
    }

    public int getMajorVersion() {
        return major;
    }

    public int getMinorVersion() {
        return minor;
    }
}

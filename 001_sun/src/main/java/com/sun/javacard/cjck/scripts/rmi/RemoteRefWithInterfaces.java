package com.sun.javacard.cjck.scripts.rmi;

/**
 * A remote object reference with the remote interfaces of the object, each a package and a
 * name.
 */
public class RemoteRefWithInterfaces extends RemoteRef {

    private final String[][] interfaces;

    public RemoteRefWithInterfaces(int id, String hash, String[][] interfaces) {
        super(id, hash);
        this.interfaces = interfaces;
    }

    public String toString() {
        StringBuffer retVal = new StringBuffer(super.toString());
        for (String[] current : interfaces) {
            retVal.append(" ").append(current[0]).append(".").append(current[1]);
        }
        return retVal.toString();
    }
}

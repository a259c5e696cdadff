package com.sun.javacard.cjck.scripts.rmi;

/**
 * A remote object reference with the package and class name of the object.
 */
public class RemoteRefWithClass extends RemoteRef {

    private final String packageName;
    private final String className;

    public RemoteRefWithClass(int id, String hash, String packageName, String className) {
        super(id, hash);
        this.packageName = packageName;
        this.className = className;
    }

    public String toString() {
        return super.toString() + " " + packageName + "." + className;
    }
}

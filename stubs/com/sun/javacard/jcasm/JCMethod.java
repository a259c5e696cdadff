// Stand-in for the kit's assembler (the real one can't be had): a method of a .jca class, with the
// byte count of its code (one byte an opcode or operand) and the ROM address the linker gives it.
package com.sun.javacard.jcasm;

public class JCMethod {
    public final String className;
    public final String name;
    public final int size;
    private int relocAddr;

    JCMethod(String className, String name, int size) {
        this.className = className;
        this.name = name;
        this.size = size;
    }

    public int getRelocAddr() {
        return relocAddr;
    }

    public void setRelocAddr(int relocAddr) {
        this.relocAddr = relocAddr;
    }

    public String toString() {
        return className + "." + name + " (" + size + " bytes @" + Msg.toAddressString(relocAddr) + ")";
    }
}

package com.sun.tck.jc.internal;

/** Represents any statement or section of the Java card source code. */
public interface Source {
    /**
     * Appends the text of o to this section.
     */
    public void print(Object o);
}

/*
 * Receives the string form of each value a question's validator accepts.
 */
package com.sun.tck.jc.interview.lib;

public interface ValueSetListener {

    public void valueSet(String v);
}

/*
 * Stand-in for the test generator host (not available here): an item of a test file: an ID, attributes
 * and code.
 */
package com.sun.tgxml.tjtf.api.tests;

import com.sun.tgxml.tjtf.api.attributes.Attributes;
import com.sun.tgxml.tjtf.api.code.CodeSet;

public class TestItem {
    private final String id;
    private final Attributes attributes;
    private final CodeSet codeSet;

    public TestItem(String id, Attributes attributes, CodeSet codeSet) {
        this.id = id;
        this.attributes = attributes;
        this.codeSet = codeSet;
    }

    public String getID() { return id; }
    public Attributes getAttributes() { return attributes; }
    public CodeSet getCodeSet() { return codeSet; }
}

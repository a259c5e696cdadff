/*
 * Stand-in for the test generator host (not available here): a library of support code for tests.
 */
package com.sun.tgxml.tjtf.api.tests;

import com.sun.tgxml.tjtf.api.attributes.Attributes;
import com.sun.tgxml.tjtf.api.code.CodeSet;

public class Library extends TestItem {
    public Library(String id, Attributes attributes, CodeSet codeSet) {
        super(id, attributes, codeSet);
    }
}

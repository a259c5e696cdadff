/*
 * Stand-in for the test generator host (not available here): reads the parsed test file.
 */
package com.sun.tgxml.util;

import com.sun.tgxml.tjtf.api.tests.TestItem;

public class IR {
    /** The named attribute element of the item; null when it has none. */
    public static String getAttrElem(String name, TestItem item) {
        return (item.getAttributes() == null) ? null : item.getAttributes().getAttrElem(name);
    }
}

/*
 * Stand-in for the test generator host (not available here): the attributes of a test item: its target
 * specifications and its other named attribute elements (such as AID or Excluded).
 */
package com.sun.tgxml.tjtf.api.attributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Attributes {
    private final ArrayList targetSpecs = new ArrayList();
    private final Map<String, String> elements = new HashMap<>();

    public ArrayList getTargetSpecs() {
        return targetSpecs;
    }

    public String getAttrElem(String name) {
        return elements.get(name);
    }

    public Attributes setAttrElem(String name, String value) {
        elements.put(name, value);
        return this;
    }
}

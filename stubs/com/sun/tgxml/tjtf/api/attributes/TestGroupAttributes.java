/*
 * Stand-in for the test generator host (not available here): the attributes of a test group, which go
 * into its test description. Keywords, remotes and selectIfs are lists, the others text.
 */
package com.sun.tgxml.tjtf.api.attributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TestGroupAttributes extends Attributes {
    private final Map<String, Object> values = new HashMap<>();

    public TestGroupAttributes set(String name, Object value) {
        values.put(name, value);
        return this;
    }

    private String text(String name) {
        return (String) values.get(name);
    }

    private ArrayList list(String name) {
        Object v = values.get(name);
        return (v == null) ? new ArrayList() : (ArrayList) v;
    }

    public String getExecuteClass() { return text("executeClass"); }
    public String getExecuteArgs() { return text("executeArgs"); }
    public String getExecuteNative() { return text("executeNative"); }
    public String getContext() { return text("context"); }
    public String getRMICClasses() { return text("rmicClasses"); }
    public String getTimeout() { return text("timeout"); }
    public ArrayList getKeywords() { return list("keywords"); }
    public ArrayList getRemotes() { return list("remote"); }
    public ArrayList getSelectIfs() { return list("selectIf"); }
}

/*
 * Stand-in for the test generator host (not available here): a test description as the generator
 * builds it: named values (a list value stands for its words) that the host writes as the HTML
 * table the test harness reads.
 */
package com.sun.tgxml.tools.testgen.api;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class TestDescriptionIR {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Adds a value; a null value is left out. */
    public void add(String name, Object value) {
        if (value != null) {
            values.put(name, value);
        }
    }

    public void set(String name, Object value) {
        values.remove(name);
        add(name, value);
    }

    public String get(String name) {
        Object v = values.get(name);
        return (v instanceof Collection) ? String.join(" ", (Collection<String>) v) : (String) v;
    }

    public void writeHTML(PrintWriter out) {
        out.println("<table class=\"TestDescription\">");
        for (String name : values.keySet()) {
            out.println("<tr><td>" + name + "</td><td>" + get(name).replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;") + "</td></tr>");
        }
        out.println("</table>");
    }
}

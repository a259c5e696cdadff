package com.sun.tck.jc.internal;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

/**
 * The class used as collection of sections.
 */
public class MultiPartSource implements Source {
    /** Section names in order. */
    ArrayList names = new ArrayList();
    /** Sections map. */
    HashMap sections = new HashMap();
    /** Last section. */
    Source last;
    /** The stack. */
    Stack stack = new Stack();

    /** The simplest straightforward section implementation. */
    public static class SequenceSection implements Source {
        StringBuffer buff = new StringBuffer();
        public void print(Object o) {
            buff.append(o);
        }
        public String toString() {
            return buff.toString();
        }
    }

     public MultiPartSource(String[] names) {
        if (names != null) {
            for (int i = 0; i < names.length;) {
                addPart(names[i++], new SequenceSection());
            }
        }
    }

    /** Adds new section. **/
    public void addPart(String name, Source section) {
        // Names are interned. A repeated name is listed twice in names while the map keeps only
        // the newer section, so write prints that section twice.
        name = name.intern();
        names.add(name);
        sections.put(name, section);
    }

    /** Writes the content into the stream. */
    public void write(PrintWriter out) throws IOException {
        for (Iterator e = names.iterator(); e.hasNext();) {
            out.print(sections.get(e.next()).toString());
        }
    }

    /** Prints any element into the specified section. */
    public void print(String name, Object o) {
        ((Source)sections.get(name)).print(o);
    }

    /** Prints any element into the current section. */
    public void print(Object o) {
        // Precondition: set must have been called first, or last is null.
        last.print(o);
    }

    /** Activates the section with the specified name. */
    public void set(String name) throws IllegalArgumentException {
        Source s = (Source)sections.get(name);
        if (s == null) {
            throw new IllegalArgumentException("The section with name '" +
                    name + "' doesnot exist.");
        }
        // The first call to set pushes null, so restore must be paired with a set. A restore with
        // no matching set throws EmptyStackException.
        stack.push(last);
        last = s;
    }

    /** Restores previous active section. */
    public void restore() {
        last = (Source) stack.pop();
    }
}

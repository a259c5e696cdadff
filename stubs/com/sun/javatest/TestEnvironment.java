/*
 * Stand-in for the test harness (not available here): the named values that tests and scripts
 * read. A value is split into words at white space, double quotes keep a word together, and
 * $name stands for another value, $/ for the file separator, $: for the path separator, $$ for $.
 */
package com.sun.javatest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TestEnvironment {
    public static class Fault extends Exception {
        public Fault(String msg) {
            super(msg);
        }
    }

    private final String name;
    private final Map<String, String> table;

    public TestEnvironment(String name, Map<String, String> table) {
        this.name = name;
        this.table = new TreeMap<>(table);
    }

    /** This environment with more values, that win over the ones here. */
    TestEnvironment with(Map<String, String> more) {
        TestEnvironment e = new TestEnvironment(name, table);
        e.table.putAll(more);
        return e;
    }

    public String getName() {
        return name;
    }

    /** The words of the named value; no words when it is not set. */
    public String[] lookup(String key) throws Fault {
        return lookup(key, new HashSet<>());
    }

    public String[] resolve(String s) throws Fault {
        return resolve(s, new HashSet<>());
    }

    private String[] lookup(String key, Set<String> inProgress) throws Fault {
        String v = table.get(key);
        if (v == null) {
            return new String[0];
        }
        if (!inProgress.add(key)) {
            throw new Fault("recursive value: " + key);
        }
        String[] words = resolve(v, inProgress);
        inProgress.remove(key);
        return words;
    }

    private String[] resolve(String s, Set<String> inProgress) throws Fault {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean inWord = false; // a quote or a character began a word, maybe an empty one
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                inWord = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inWord || word.length() > 0) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else if (c != '$' || i + 1 == s.length()) {
                word.append(c);
            } else {
                char n = s.charAt(++i);
                if (n == '/') {
                    word.append(File.separatorChar);
                } else if (n == ':') {
                    word.append(File.pathSeparatorChar);
                } else if (n == '$') {
                    word.append('$');
                } else {
                    int end = i;
                    while (end < s.length() && (Character.isLetterOrDigit(s.charAt(end)) || s.charAt(end) == '_')) {
                        end++;
                    }
                    String[] value = lookup(s.substring(i, end), inProgress);
                    i = end - 1;
                    // outside quotes a value of several words gives several words
                    for (int w = 0; w < value.length; w++) {
                        if (w > 0 && !quoted) {
                            words.add(word.toString());
                            word.setLength(0);
                        }
                        word.append(w > 0 && quoted ? " " : "").append(value[w]);
                    }
                }
            }
        }
        if (inWord || word.length() > 0) {
            words.add(word.toString());
        }
        return words.toArray(new String[0]);
    }
}

/*
 * Stand-in for the test harness (not available here): a test's parameters, as the finder read
 * them from the file that describes the test.
 */
package com.sun.javatest;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TestDescription {
    private final File root;
    private final File file;
    private final String id;
    private final Map<String, String> params;

    /** The test id tells apart several tests in one file; it may be null. */
    public TestDescription(File root, File file, String id, Map<String, String> params) {
        this.root = root;
        this.file = file;
        this.id = id;
        this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
    }

    /** A copy of another description, for subclasses that add state. */
    protected TestDescription(TestDescription td) {
        this(td.root, td.file, td.id, td.params);
    }

    public File getFile() {
        return file;
    }

    public String getParameter(String key) {
        return params.get(key);
    }

    /** The words of the "keywords" parameter, in lower case. */
    public Set<String> getKeywordTable() {
        Set<String> keys = new TreeSet<>();
        String k = getParameter("keywords");
        if (k != null) {
            for (String w : k.trim().split("\\s+")) {
                if (w.length() > 0) {
                    keys.add(w.toLowerCase());
                }
            }
        }
        return keys;
    }

    /** The file's path below the root, with / between names, and #id when the test has one. */
    public String getRootRelativeURL() {
        String path = root.toURI().relativize(file.toURI()).getPath();
        return (id == null) ? path : path + "#" + id;
    }
}

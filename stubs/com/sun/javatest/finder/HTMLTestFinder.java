/*
 * Stand-in for the test harness (not available here): finds tests in HTML files. With -dirWalk it
 * reads every .html file below the root, in name order; each <table class="TestDescription"> in a
 * file is one test, each row of it a parameter (first cell the name, second the value).
 */
package com.sun.javatest.finder;

import com.sun.javatest.TestDescription;
import com.sun.javatest.TestFinder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLTestFinder extends TestFinder {
    private static final Pattern TABLE = Pattern.compile(
            "<table[^>]*class\\s*=\\s*\"?TestDescription\"?[^>]*>(.*?)</table>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ROW = Pattern.compile("<tr[^>]*>(.*?)(?=<tr|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CELL = Pattern.compile("<t[dh][^>]*>(.*?)(?=<t[dh]|</tr|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    protected void decodeArgs(String[] args) throws Fault {
        // This stub accepts exactly one argument, -dirWalk, and throws for any other list,
        // including an empty one or -dirWalk with further options; the harness's own HTML finder
        // also accepts other options, such as -webWalk.
        if (!Arrays.asList(args).equals(List.of("-dirWalk"))) {
            throw new Fault("this finder walks the folders only (-dirWalk): " + Arrays.toString(args));
        }
    }

    public List<TestDescription> findTests() throws Fault {
        List<TestDescription> tests = new ArrayList<>();
        walk(getRoot(), tests);
        return tests;
    }

    private void walk(File dir, List<TestDescription> tests) throws Fault {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new Fault("not a folder: " + dir);
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                walk(f, tests);
            } else if (f.getName().endsWith(".html")) {
                read(f, tests);
            }
        }
    }

    private void read(File file, List<TestDescription> tests) throws Fault {
        String html;
        try {
            html = Files.readString(file.toPath());
        } catch (IOException e) {
            throw new Fault("cannot read " + file + ": " + e);
        }
        List<Map<String, String>> tables = new ArrayList<>();
        Matcher t = TABLE.matcher(html);
        while (t.find()) {
            Map<String, String> params = new LinkedHashMap<>();
            Matcher r = ROW.matcher(t.group(1));
            while (r.find()) {
                List<String> cells = new ArrayList<>();
                Matcher c = CELL.matcher(r.group(1));
                while (c.find()) {
                    cells.add(text(c.group(1)));
                }
                if (cells.size() >= 2) {
                    params.put(cells.get(0), cells.get(1));
                }
            }
            tables.add(params);
        }
        for (int i = 0; i < tables.size(); i++) {
            Map<String, String> params = tables.get(i);
            String id = params.containsKey("id") ? params.get("id") : (tables.size() > 1 ? "id" + i : null);
            tests.add(new TestDescription(getRoot(), file, id, params));
        }
    }

    /** The text of a cell: tags dropped, white space made single, the usual entities decoded. */
    private static String text(String cell) {
        return cell.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }
}

/*
 * Stand-in for the test harness (not available here): the outcome of one test, its sections of
 * output and its status, written as a text file under the work directory.
 */
package com.sun.javatest;

import com.sun.javatest.util.BackupPolicy;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TestResult {
    public static class Fault extends Exception {
        public Fault(String msg) {
            super(msg);
        }
    }

    public class Section {
        private final String title;
        private final StringWriter messages = new StringWriter();
        private final PrintWriter messageWriter = new PrintWriter(messages, true);
        private final Map<String, StringWriter> outputs = new LinkedHashMap<>();
        private Status status;

        Section(String title) {
            this.title = title;
        }

        public PrintWriter getMessageWriter() {
            return messageWriter;
        }

        public PrintWriter createOutput(String name) {
            StringWriter w = new StringWriter();
            outputs.put(name, w);
            return new PrintWriter(w, true);
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        private void write(Writer out) throws IOException {
            out.write("----- section " + title + "\n" + messages);
            for (Map.Entry<String, StringWriter> e : outputs.entrySet()) {
                out.write("----- output " + e.getKey() + "\n" + e.getValue());
            }
            if (status != null) {
                out.write("----- section status: " + status + "\n");
            }
        }
    }

    private final TestDescription td;
    private final List<Section> sections = new ArrayList<>();
    private Status status = new Status(Status.NOT_RUN, "not run");

    public TestResult(TestDescription td) {
        this.td = td;
    }

    /**
     * Always hands back the description given to the constructor and never throws, whereas
     * JavaTest may reload it from the result file and throw Fault.
     */
    public TestDescription getDescription() throws Fault {
        return td;
    }

    public String getTestName() {
        return td.getRootRelativeURL();
    }

    public synchronized Section createSection(String title) {
        Section s = new Section(title);
        sections.add(s);
        return s;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /** The file of this result: the test's path below the work directory, ending in .jtr. */
    public File getFile(WorkDirectory workDir) {
        String[] pathAndId = getTestName().split("#", 2);
        String name = pathAndId[0];
        int dot = name.lastIndexOf('.');
        if (dot > name.lastIndexOf('/')) {
            name = name.substring(0, dot);
        }
        return workDir.getFile(name + (pathAndId.length > 1 ? "_" + pathAndId[1] : "") + ".jtr");
    }

    /**
     * The backup policy is ignored and an existing file is simply overwritten, whereas JavaTest
     * backs up the old result file by that policy.
     */
    public synchronized void writeResults(WorkDirectory workDir, BackupPolicy policy) throws IOException {
        File f = getFile(workDir);
        f.getParentFile().mkdirs();
        // The text below is a plain layout, not the .jtr format with #-headed blocks and test
        // description properties that JavaTest writes and reads back.
        StringWriter out = new StringWriter();
        out.write("test: " + getTestName() + "\n");
        for (Section s : sections) {
            s.write(out);
        }
        out.write("test result: " + status + "\n");
        Files.writeString(f.toPath(), out.toString());
    }
}

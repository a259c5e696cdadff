/*
 * Stand-in for the test harness' interview library (not available here): a question answered
 * by a file or folder.
 */
package com.sun.interview;

import java.io.File;

public abstract class FileQuestion extends Question {
    private File value;
    private FileFilter filter;

    protected FileQuestion(Interview interview, String tag) {
        super(interview, tag);
        clear();
    }

    public File getValue() {
        return value;
    }

    public String getStringValue() {
        return (value == null) ? null : value.getPath();
    }

    public void setValue(String s) {
        value = (s == null) ? null : new File(s);
    }

    public void setValue(File f) {
        value = f;
    }

    /** The files a user may pick from when browsing. */
    public void setFilter(FileFilter filter) {
        this.filter = filter;
    }

    public void clear() {
        value = null;
    }
}

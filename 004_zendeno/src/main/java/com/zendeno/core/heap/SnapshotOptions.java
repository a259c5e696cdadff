package com.zendeno.core.heap;

import com.zendeno.core.hprof.HprofParsing;

import java.io.File;
import java.util.Map;

/**
 * How a snapshot's heap is opened: whether its HPROF dump is read, and which file holds it.
 */
public class SnapshotOptions {
    private final HprofParsing parsing;
    private final File hprofFile;

    public SnapshotOptions(HprofParsing parsing, File hprofFile) {
        this.parsing = parsing;
        this.hprofFile = hprofFile;
    }

    public HprofParsing getParsing() {
        return parsing;
    }

    public File getHprofFile() {
        return hprofFile;
    }

    /**
     * Writes the options as text values, as the list of recent snapshots keeps them.
     */
    public void writeTo(Map<Object, Object> map) {
        map.put("parsing", parsing.name());
        if (hprofFile != null) {
            map.put("hprofFile", hprofFile.getPath());
        }
    }
}

package com.zendeno.frontend;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The snapshots opened or saved lately, with the options they were opened with.
 */
public class RecentSnapshots {
    private static final int MAX = 10;
    private static final LinkedHashMap<File, Map<?, ?>> SNAPSHOTS = new LinkedHashMap<>();

    private RecentSnapshots() {
    }

    public static synchronized void add(File file, Map<?, ?> options) {
        SNAPSHOTS.remove(file);
        SNAPSHOTS.put(file, options);
        while (SNAPSHOTS.size() > MAX) {
            SNAPSHOTS.remove(SNAPSHOTS.keySet().iterator().next());
        }
    }
}

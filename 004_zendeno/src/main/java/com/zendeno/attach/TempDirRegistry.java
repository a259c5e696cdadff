package com.zendeno.attach;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The temp directories in which local JVMs keep their perf data: the platform default and this
 * JVM's java.io.tmpdir.
 */
public class TempDirRegistry {
    private static final TempDirRegistry INSTANCE = new TempDirRegistry();

    public static TempDirRegistry getInstance() {
        return INSTANCE;
    }

    public Collection<String> getTempDirs() {
        Set<String> dirs = new LinkedHashSet<String>();
        dirs.add(AgentPaths.getDefaultTmpDir());
        dirs.add(System.getProperty("java.io.tmpdir"));
        return dirs;
    }
}

package com.zendeno.core.analysis.filter;

import com.zendeno.core.calltree2.FrameKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What a view removes from a call tree: every node with one of the keys, and the subtrees at the
 * end of each path of frames, given from the root down.
 */
public class PathFilter {
    private final Collection<Long> keys;
    private final Collection<List<FrameKey>> paths;

    public PathFilter(Collection<Long> keys, Collection<List<FrameKey>> paths) {
        this.keys = new ArrayList<Long>(keys);
        this.paths = new ArrayList<List<FrameKey>>(paths);
    }

    public Collection<Long> getKeys() {
        return keys;
    }

    public Collection<Long> getIds() {
        return keys;
    }

    public Collection<List<FrameKey>> getPaths() {
        return paths;
    }

    public boolean isEmpty() {
        return keys.isEmpty() && paths.isEmpty();
    }
}

package com.zendeno.api.platform.structures;

import java.util.Iterator;

/**
 * A node of a profiling tree: its value, its count and its children. Iterating a tree walks its
 * direct children.
 */
public interface Tree extends ProfilingValue, Iterable<Tree>, Comparable
{
    int getCount();

    int getChildCount();

    Iterator<Tree> children();
}

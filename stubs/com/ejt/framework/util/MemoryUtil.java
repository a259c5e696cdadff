package com.ejt.framework.util;

/**
 * Stand-in for the maker's framework helper (not available here): asks the JVM to free memory
 * before a large allocation.
 */
public class MemoryUtil {

    public static void freeMemory() {
        System.gc();
    }
}

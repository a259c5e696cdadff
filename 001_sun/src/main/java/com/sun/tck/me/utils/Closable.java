package com.sun.tck.me.utils;

/**
 * Resource that can be closed.
 */
public interface Closable {
    /**
     * Declares Exception rather than IOException; FileSystem narrows this to IOException.
     */
    void close() throws Exception;
}

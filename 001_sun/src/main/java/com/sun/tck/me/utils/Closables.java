package com.sun.tck.me.utils;

import java.io.Closeable;
import java.util.ArrayList;

/**
 * Collects streams and channels to close them all at once; close errors are ignored.
 */
public class Closables {

    private final ArrayList<Closeable> list = new ArrayList<Closeable>();

    public synchronized <T extends Closeable> T add(T item) {
        list.add(item);
        return item;
    }

    /** Closes everything added, the last first. */
    public synchronized void close() {
        for (int i = list.size() - 1; i >= 0; i--) {
            try {
                list.get(i).close();
            } catch (Exception e) {
            }
        }
        list.clear();
    }
}

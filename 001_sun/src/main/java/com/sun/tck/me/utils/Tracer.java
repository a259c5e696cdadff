package com.sun.tck.me.utils;

/**
 * Class used to debug operations.
 */
public class Tracer {
    /**
     * The body is empty, so every call has no effect.
     */
    public static void trace(Object ob){
    }
}

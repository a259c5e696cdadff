package com.zendeno.core.model;

/**
 * A thread of the profiled JVM, as the session knows it by its id.
 */
public class ThreadInfo implements java.io.Serializable {
}

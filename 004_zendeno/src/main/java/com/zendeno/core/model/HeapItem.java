package com.zendeno.core.model;

/**
 * One object of the heap: its id, class and shallow size.
 */
public class HeapItem implements java.io.Serializable {
}

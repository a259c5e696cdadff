package com.zendeno.core.model;

/**
 * A column that rows are sorted by, and its direction.
 */
public class Ordering implements java.io.Serializable {
}

package com.zendeno.core.model;

/**
 * A reference that a search for incoming references leaves out: the class that holds it and its
 * field, or every field of the class when the field is null.
 */
public class ReferenceFilter implements java.io.Serializable {
}

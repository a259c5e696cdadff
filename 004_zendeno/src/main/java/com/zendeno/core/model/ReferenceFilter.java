package com.zendeno.core.model;

/**
 * A reference that a search for incoming references leaves out: the class that holds it and its
 * field, or every field of the class when the field is null.
 */
public class ReferenceFilter implements java.io.Serializable {
    private final String className;
    private final String fieldName;

    public ReferenceFilter(String className, String fieldName) {
        this.className = className;
        this.fieldName = fieldName;
    }

    public String getClassName() {
        return className;
    }

    public String getFieldName() {
        return fieldName;
    }
}

package com.zendeno.core.model;

/**
 * A column that rows are sorted by, and its direction.
 */
public class Ordering implements java.io.Serializable {
    private final String column;
    private final boolean ascending;

    public Ordering(String column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public String getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }
}

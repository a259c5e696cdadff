package com.zendeno.frontend.common.view;

/**
 * One row of a view's details: a name and its value.
 */
public class DetailRow {
    private final String name;
    private final String value;

    public DetailRow(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public DetailRow finish() {
        return this;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

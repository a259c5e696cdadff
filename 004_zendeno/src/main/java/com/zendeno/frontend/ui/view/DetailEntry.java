package com.zendeno.frontend.ui.view;

/**
 * One line of a view's details: a name and its value.
 */
public class DetailEntry {
    private final String name;
    private final String value;

    public DetailEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}

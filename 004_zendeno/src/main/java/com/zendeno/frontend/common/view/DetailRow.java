package com.zendeno.frontend.common.view;

/**
 * One row of a view's details: a name and its value. A finished row's value is HTML and is shown
 * as it is.
 */
public class DetailRow {
    private final String name;
    private final String value;
    private boolean html;

    public DetailRow(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public DetailRow finish() {
        html = true;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isHtml() {
        return html;
    }
}

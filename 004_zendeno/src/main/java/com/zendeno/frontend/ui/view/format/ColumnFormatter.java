package com.zendeno.frontend.ui.view.format;

/**
 * Writes the values of a view's value column.
 */
public interface ColumnFormatter {
    ColumnFormatter TIME = value -> value + " \u00b5s";

    String format(long value);
}

package com.zendeno.frontend.ui.view.columns;

/**
 * The value columns of a call tree view.
 */
public enum ColumnType {
    TIME, SIZE
}

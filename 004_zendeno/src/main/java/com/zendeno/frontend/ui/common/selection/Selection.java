package com.zendeno.frontend.ui.common.selection;

/**
 * The threads that a view shows. NONE selects no single thread, so all threads are shown.
 */
public final class Selection {
    public static final Selection NONE = new Selection("All threads");

    private final String name;

    public Selection(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

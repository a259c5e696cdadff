/*
 * Maps each profiling session type to its category, fixed per constant through the constructor.
 */
package com.zendeno.config.session;

/**
 * The kinds of profiling sessions.
 */
public enum SessionType {
    LOCAL_ATTACH(SessionCategory.ATTACH), REMOTE_ATTACH(SessionCategory.ATTACH),
    /**
     * UNKNOWN neither attaches nor launches, so its category is NONE.
     */
    APPLICATION(SessionCategory.LAUNCH), WEBSTART(SessionCategory.LAUNCH), UNKNOWN(SessionCategory.NONE);

    private final SessionCategory category;

    SessionType(SessionCategory category) {
        this.category = category;
    }

    public SessionCategory getCategory() {
        return category;
    }
}

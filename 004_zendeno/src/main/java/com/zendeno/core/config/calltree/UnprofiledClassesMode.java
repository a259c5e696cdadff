package com.zendeno.core.config.calltree;

/**
 * How hot spots show calls into classes that were not profiled: as hot spots of their own, or
 * added to the calling class. The name is the value in saved options.
 */
public enum UnprofiledClassesMode {
    SEPARATE("separate", "Show separately"),
    ADD_TO_CALLING_CLASS("calling", "Add to calling class");

    private final String name;
    private final String text;

    UnprofiledClassesMode(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    /**
     * Null for an unknown name.
     */
    public static UnprofiledClassesMode fromName(String name) {
        for (UnprofiledClassesMode mode : values()) {
            if (mode.name.equals(name)) {
                return mode;
            }
        }
        return null;
    }

    public String toString() {
        return text;
    }
}

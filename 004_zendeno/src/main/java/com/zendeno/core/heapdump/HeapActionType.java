/*
 * Lists heap action kinds, each with a numeric code used for lookup and a text that toString
 * returns.
 */
package com.zendeno.core.heapdump;

/**
 * Heap action types with their numeric value and description.
 */
public enum HeapActionType {

    NONE(0, "none"),
    MARK_ACTION(1, "mark heap action"),
    HEAP_DUMP(2, "heap dump");

    private final int value;
    private final String description;

    HeapActionType(int value, String description) {
        this.value = value;
        this.description = description;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans the constants in order. An unknown code such as 7 falls back to NONE rather than
     * failing.
     */
    public static HeapActionType fromValue(int value) {
        for (HeapActionType hat : HeapActionType.values()) {
            if(hat.value == value) {
                return hat;
            }
        }
        return NONE;
    }

    @Override
    public String toString() {
        return description;
    }
}

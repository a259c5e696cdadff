package com.zendeno.core.comm.event;

/**
 * Tells how a running heap dump analysis step could have been avoided.
 */
public enum HeapAnalysisHint {
    NONE, OPTION, GENERAL_SETTING, INTERACTIVE;

    /**
     * @return whether the user can skip the step while it runs
     */
    public boolean isSkippable() {
        return this == INTERACTIVE;
    }
}

package com.zendeno.config.notice;

/**
 * The notices a user can choose not to see again.
 */
public enum NoticeType {
    SNAPSHOT_TYPE_WARNING, VM_CRASH_WARNING, VM_EXIT_WARNING
}

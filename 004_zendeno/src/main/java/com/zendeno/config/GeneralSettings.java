package com.zendeno.config;

import com.zendeno.config.notice.Notice;
import com.zendeno.config.notice.NoticeType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Settings that hold for all sessions.
 */
public class GeneralSettings {
    private boolean cacheAnalysis = true;
    private final Map<NoticeType, Notice> notices = new EnumMap<>(NoticeType.class);

    /**
     * @return whether a heap dump analysis is kept next to its snapshot
     */
    public boolean isCacheAnalysis() {
        return cacheAnalysis;
    }

    public void setCacheAnalysis(boolean cacheAnalysis) {
        this.cacheAnalysis = cacheAnalysis;
    }

    public Notice getNotice(NoticeType type) {
        return notices.computeIfAbsent(type, t -> new Notice());
    }
}

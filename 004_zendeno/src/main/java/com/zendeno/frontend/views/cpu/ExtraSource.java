package com.zendeno.frontend.views.cpu;

import com.zendeno.settings.ExtraMetrics;

/**
 * View settings that bring metrics of their own.
 */
public interface ExtraSource {
    ExtraMetrics getExtra();
}

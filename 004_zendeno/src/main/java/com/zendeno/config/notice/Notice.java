package com.zendeno.config.notice;

/**
 * Whether a notice is still shown.
 */
public class Notice {
    private boolean shown = true;

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}

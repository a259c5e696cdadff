package com.zendeno.config;

/**
 * How the window shows a session: the name of its view layout.
 */
public class ViewSettings {
    private String layout = "default";

    public String getLayout() {
        return layout;
    }
}

package com.zendeno.integrations.commands;

/**
 * Which allocated objects an allocation graph covers.
 */
public enum Liveness {
    LIVE, GCED, ALL
}

package com.zendeno.integrations.commands;

/**
 * An object that completes itself once all its fields are set.
 */
public interface PostProcessable {
    void postProcessCreation();
}

package com.zendeno.integrations.data;

/**
 * An object sent once in full and afterwards by its id.
 */
public interface IdObject {
    long getId();
}

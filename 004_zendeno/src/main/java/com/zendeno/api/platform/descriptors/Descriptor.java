package com.zendeno.api.platform.descriptors;

/**
 * Describes what a tree node's key stands for, such as a method.
 */
public interface Descriptor
{
}

package com.zendeno.api.platform.structures;

/**
 * Extra data, such as a probe event, attached to a tree node.
 */
public interface Payload
{
}

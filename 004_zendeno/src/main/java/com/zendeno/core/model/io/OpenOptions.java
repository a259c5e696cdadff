package com.zendeno.core.model.io;

/**
 * Options for reading recorded data, handed through the readers of a stream.
 */
public class OpenOptions
{
}

package com.zendeno.api.platform.connection;

/**
 * A connection to a profiled JVM or a snapshot.
 */
public interface Connection
{
}

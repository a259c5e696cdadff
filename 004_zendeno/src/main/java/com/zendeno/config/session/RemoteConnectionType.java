package com.zendeno.config.session;

/**
 * How a remote JVM's agent is reached: on its port directly, or through an SSH tunnel.
 */
public enum RemoteConnectionType {
    DIRECT, SSH
}

package com.zendeno.config.ssh;

/**
 * What an SSH session does: attach to a JVM on the remote machine, or forward to an agent that
 * already listens there.
 */
public enum SshMode {
    ATTACH, FORWARD
}

package com.zendeno.integrations.commands;

/**
 * Connects to a JVM whose agent listens on a host and port.
 */
public class RemoteProfilingCommand extends AbstractProfilingCommand {
    @Serialize
    private String host;
    @Serialize
    private int port;

    private RemoteProfilingCommand() {
    }

    public RemoteProfilingCommand(String sessionId, String sessionName, boolean newWindow, String host, int port) {
        super(sessionId, sessionName, newWindow);
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}

/*
 * Holds the mutable SSH login of a remote session, with an empty host and user, port 22 and attach
 * mode as defaults, and reports when host or user is still blank.
 */
package com.zendeno.config.ssh;

/**
 * The SSH login of a remote session.
 */
public class SshSettings {
    private String host = "";
    private int port = 22;
    private String user = "";
    private String password = "";
    private SshMode mode = SshMode.ATTACH;

    /**
     * @return whether host or user is missing
     */
    public boolean isIncomplete() {
        // Trimming makes a host or user of only spaces count as missing; the password is not
        // checked, so an empty one passes.
        return host.trim().isEmpty() || user.trim().isEmpty();
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public SshMode getMode() {
        return mode;
    }

    public void setMode(SshMode mode) {
        this.mode = mode;
    }
}

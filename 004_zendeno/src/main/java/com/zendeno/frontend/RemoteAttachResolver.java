package com.zendeno.frontend;

import com.zendeno.config.Session;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Finds the agent of a remotely launched JVM, which waits on the session's host and port.
 */
public class RemoteAttachResolver {
    private final FrontendController frame;
    private InetSocketAddress resolved;

    public RemoteAttachResolver(FrontendController frame) {
        this.frame = frame;
    }

    /**
     * @return the agent's address, or null if the host is unknown (the user is told)
     */
    public InetSocketAddress resolve(Session session) {
        try {
            resolved = new InetSocketAddress(InetAddress.getByName(session.getHost()), session.getPort());
        } catch (UnknownHostException e) {
            MessageDialogs.showMessage(frame.getWindow(), "Unknown host",
                    "The host " + session.getHost() + " could not be found.", 0);
            resolved = null;
        }
        return resolved;
    }

    public InetSocketAddress getResolved() {
        return resolved;
    }

    /**
     * Forgets the remote JVM when the session has ended and the JVM keeps running.
     */
    public void shutdown() {
        resolved = null;
    }
}

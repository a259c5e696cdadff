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

    public RemoteAttachResolver(FrontendController frame) {
        this.frame = frame;
    }

    /**
     * @return the agent's address, or null if the host is unknown (the user is told)
     */
    public InetSocketAddress resolve(Session session) {
        try {
            return new InetSocketAddress(InetAddress.getByName(session.getHost()), session.getPort());
        } catch (UnknownHostException e) {
            MessageDialogs.showMessage(frame.getWindow(), "Unknown host",
                    "The host " + session.getHost() + " could not be found.", 0);
            return null;
        }
    }

    /**
     * Called when the session has ended and the remote JVM keeps running; nothing of it is kept here.
     */
    public void shutdown() {
    }
}

/*
 * Feeds bytes from the session's SSH tunnel to the stream reader. It reads owner.sshTunnel on
 * every call, so a tunnel replaced by a reconnect is picked up.
 */
package com.zendeno.frontend;

import com.zendeno.core.comm.StreamReader;
import com.zendeno.frontend.remote.SshSession;

import java.io.IOException;

class SshTunnelReader implements StreamReader {

    SshTunnelReader(SessionController sessioncontroller) {
        this.owner = sessioncontroller;
    }

    @Override
    public int read()
            throws IOException, StreamReader.ReadException {
        int i = 0;
        try
        {
            i = owner.sshTunnel.readByte();
        }
        catch(SshSession.SshException se)
        {
            // SSH errors become a ReadException without the original exception attached.
            throw new StreamReader.ReadException();
        }
        return i;
    }

    final SessionController owner;
}

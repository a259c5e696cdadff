package com.zendeno.frontend.ssh;

import com.zendeno.config.ssh.SshSettings;
import com.zendeno.frontend.remote.SshSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import net.schmizz.sshj.connection.channel.direct.DirectConnection;

/**
 * An SSH session that carries the profiler's connection to an agent port on the remote machine's
 * loopback.
 */
public class SshTunnel extends SshSession {
    /**
     * The host the profiler's connection names; the tunnel ends there on the remote machine.
     */
    public static final String LOCAL_HOST = "127.0.0.1";

    /**
     * Makes the sockets of the profiler's connection: each one runs through the tunnel created
     * last, to the port it was connected to, else to the port the connection names.
     */
    public static final SocketFactory SOCKET_FACTORY = new SocketFactory() {
        @Override
        public Socket createSocket(String host, int port) throws IOException {
            SshTunnel tunnel = current;
            if (tunnel == null) {
                throw new IOException("no SSH tunnel");
            }
            return tunnel.openSocket(port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return createSocket(host.getHostAddress(), port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return createSocket(address.getHostAddress(), port);
        }
    };

    /**
     * The user cancelled the login.
     */
    public static class CancelledException extends SshSession.SshException {
        public CancelledException() {
            super("cancelled", null);
        }
    }

    private static volatile SshTunnel current;

    private volatile DirectConnection channel;
    private int remotePort = -1;

    public SshTunnel(SshSettings settings, SocketFactory socketFactory, SshUserInteraction interaction) {
        super(settings, socketFactory, interaction);
        current = this;
    }

    /**
     * Opens the tunnel to the port on the remote machine's loopback.
     */
    public synchronized void connect(int remotePort) throws IOException, SshException {
        closeChannel();
        channel = getClient().newDirectConnection(LOCAL_HOST, remotePort);
        this.remotePort = remotePort;
    }

    public int getRemotePort() {
        return remotePort;
    }

    /**
     * @return the next byte from the remote port, or -1 at its end
     */
    public int readByte() throws IOException, SshException {
        DirectConnection connection = channel;
        if (connection == null) {
            throw new SshException("the SSH tunnel is not connected", null);
        }
        return connection.getInputStream().read();
    }

    private synchronized Socket openSocket(int port) throws IOException {
        if (channel == null || !channel.isOpen()) {
            try {
                connect(remotePort >= 0 ? remotePort : port);
            } catch (SshException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        final DirectConnection connection = channel;
        return new Socket() {
            @Override
            public InputStream getInputStream() {
                return connection.getInputStream();
            }

            @Override
            public OutputStream getOutputStream() {
                return connection.getOutputStream();
            }

            @Override
            public boolean isConnected() {
                return connection.isOpen();
            }

            @Override
            public synchronized void close() throws IOException {
                super.close();
                connection.close();
            }
        };
    }

    private void closeChannel() {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignore) {
            }
            channel = null;
        }
    }

    @Override
    public synchronized void close() {
        closeChannel();
        super.close();
        if (current == this) {
            current = null;
        }
    }

    /**
     * Takes the tunnel into use again after {@link #close()}: the SSH login and the forwarding to
     * the remote port are made anew when the next connection goes through it.
     *
     * @return this tunnel
     */
    public synchronized SshTunnel reconnect() {
        current = this;
        return this;
    }
}

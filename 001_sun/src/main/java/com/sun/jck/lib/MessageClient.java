/*
 * Connects to a message switch over a socket, registers a name, then exchanges frames of UTF
 * strings with other named clients. start() launches the listener thread that runs run(). That
 * thread sends the NAME frame first, then reads MESSAGE frames and passes each to the subclass's
 * handleMessage. broadcast and send write frames from the caller's thread, and both need start()
 * to have been called first. A single state field moves from STARTING to RUNNING to CLOSING to
 * CLOSED, and start, close and waitUntilClosed coordinate on it through this object's monitor.
 */
package com.sun.jck.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

/**
 * A client to work with a message switch.
 */
public abstract class MessageClient implements Runnable
{
    /**
     * Constructor.
     */
    public MessageClient(String name, String hostAndPort) throws IOException
    {
        // hostAndPort must look like "host:1234"; openSocket splits it at the first colon, and a
        // string with no colon is rejected.
        this(name, openSocket(hostAndPort));
    }

    /**
     * Constructor.
     */
    public MessageClient(String name, String host, int port) throws IOException
    {
        this(name, new Socket(host, port));
    }

    public MessageClient(String name, Socket socket) throws IOException
    {
        this.name = name;
        this.socket = socket;
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        // Both streams are buffered, so each frame written below ends with flush(); without it the
        // bytes may sit in the buffer.
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /**
     * Send a broadcast message.
     */
    public synchronized void broadcast(String[] args) throws IOException
    {
        // A null listener means start() was never called or close() has already run.
        if (listener == null)
            throw new IllegalStateException();

        // Frame layout is the code byte, the argument count as a short, then each argument as UTF,
        // so {"a","b"} is written as BROADCAST, 2, "a", "b".
        out.writeByte(BROADCAST);
        out.writeShort(args.length);
        for (int i = 0; i < args.length; i++)
        {
            out.writeUTF(args[i]);
        }
        out.flush();
    }

    public synchronized void send(String taskName, String[] args) throws IOException
    {
        if (listener == null)
            throw new IllegalStateException();

        out.writeByte(SEND);
        // The target is the name another client sent in its NAME frame.
        out.writeUTF(taskName);
        out.writeShort(args.length);
        for (int i = 0; i < args.length; i++)
        {
            out.writeUTF(args[i]);
        }
        out.flush();
    }

    /**
     * Shut down.
     */
    public synchronized void close()
    {
        // The comparison relies on the order of the state constants, so a second call, or one made
        // after run has set CLOSED, does nothing.
        if (state < CLOSING)
        {
            state = CLOSING;

            try
            {
                // Closing the streams and socket makes a read blocked in run fail, which ends the
                // listener loop.
                in.close();
            }
            catch (IOException ignore)
            {
            }

            try
            {
                out.close();
            }
            catch (IOException ignore)
            {
            }

            try
            {
                socket.close();
            }
            catch (IOException ignore)
            {
            }

            if (listener != null)
                listener.interrupt();
            listener = null;
        }
    }

    /**
     * Start the listener thread.
     */
    public synchronized void start() throws InterruptedException
    {
        if (listener != null)
            throw new IllegalStateException();

        listener = new Thread(this, "MessageClient");
        listener.start();

        // run sets RUNNING once the NAME frame is flushed, or CLOSED if that fails, so start
        // returns only after registration was either written or abandoned.
        while (state == STARTING)
            wait();
    }

    /**
     * This is the Runnable method.
     */
    public void run()
    {
        synchronized (this)
        {
            // run may also be called directly, and the calling thread then becomes the listener; a
            // run on any other thread is rejected.
            if (listener == null)
                listener = Thread.currentThread();
            else if (listener != Thread.currentThread())
                throw new IllegalStateException();
        }

        try
        {
            // The name goes out first so the switch can route SEND frames to this client.
            out.writeByte(NAME);
            out.writeUTF(name);
            out.flush();

            synchronized (this)
            {
                state = RUNNING;
                notifyAll();
            }

            while (state == RUNNING)
            {
                int code;

                try
                {
                    code = in.readByte();
                }
                catch (EOFException e)
                {
                    // A clean end of stream returns without calling handleException; the finally
                    // block still marks the client CLOSED.
                    return;
                }

                // Only MESSAGE frames are acted on; for any other code the loop goes on to read
                // the next byte.
                switch (code)
                {
                    case MESSAGE:
                    {
                        String from = in.readUTF();
                        int n = in.readShort();
                        String[] args = new String[n];
                        for (int i = 0; i < n; i++)
                        {
                            args[i] = in.readUTF();
                        }
                        // handleMessage runs on the listener thread, so no further frames are read
                        // until it returns.
                        handleMessage(from, args);
                    }
                }
            }
        }
        catch (IOException e)
        {
            handleException(e);
        }
        finally
        {
            synchronized (this)
            {
                state = CLOSED;
                notifyAll();
            }
        }
    }

    /**
     * Wait until listener has completed.
     */
    public synchronized void waitUntilClosed() throws InterruptedException
    {
        while (state != CLOSED)
            wait();
    }

    /**
     * Handler for Message messages.
     *
     * @param from The name of the Agent that sent the message.
     * @param args The contents of the message.
     */
    protected abstract void handleMessage(String from, String[] args);

    /**
     * Handler for exceptions which occur during I/O.
     *
     * @param e The exception which occurred.
     */
    protected abstract void handleException(Exception e);

    private static Socket openSocket(String arg) throws IOException
    {
        int i;
        if ((i = arg.indexOf(':')) != -1)
        {
            return new Socket(arg.substring(0, i),
                    Integer.parseInt(arg.substring(i + 1)));
        }
        else
            throw new IllegalArgumentException(I18n.getString("no.port.specified"));
    }


    // The socket which is used to talk to the message switch.
    private Socket socket;

    // The stream to use for reading from the socket.
    private DataInputStream in;

    // The stream to use for sending data to the message switch.
    private DataOutputStream out;

    // The name of this client.
    private String name;

    /**
     * The thread that runs run(); broadcast and send also check it before writing.
     */
    private Thread listener;

    private static final int STARTING = 0;
    private static final int RUNNING  = 1;
    private static final int CLOSING  = 2;
    private static final int CLOSED   = 3;
    private int state;

    /**
     * One-byte frame codes shared with MessageSwitch, which reads NAME, BROADCAST and SEND frames
     * and writes MESSAGE frames.
     */
    static final int NAME = 0x01;
    static final int BROADCAST = 0x02;
    static final int SEND = 0x03;
    static final int MESSAGE = 0x64;
}

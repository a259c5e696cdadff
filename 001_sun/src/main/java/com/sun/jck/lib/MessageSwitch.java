/*
 * Runs a server on a system-chosen port that relays string messages between connected
 * MessageClient instances. A listener thread accepts each connection and gives it a Task on its
 * own thread. A Task records the name from its client's NAME frame and passes BROADCAST and SEND
 * frames to the switch, which calls other Tasks' send methods to write MESSAGE frames back.
 * taskList and each Task's name are guarded by the switch's monitor. close stops the accept loop
 * and every listed Task by closing their sockets.
 */
package com.sun.jck.lib;

import com.sun.javatest.util.StringArray;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * A message switch.  This class acts as a message exchange for use with
 * task execution agents for cooperation purposes.
 */
public class MessageSwitch
{
    /**
     * Constructor.
     */
    public MessageSwitch() throws IOException
    {
        this(DEFAULT_BACKLOG);
    }

    /**
     * Constructor.
     */
    public MessageSwitch(int backlog) throws IOException
    {
        // Port 0 lets the system pick a free port; getPort and getHostAndPort report it to
        // clients.
        serverSocket = new ServerSocket(0, backlog);
        listener = new Thread() {
                public void run()
                {
                    try
                    {
                        // accept throws once close shuts the server socket; that exception is
                        // dropped here and the listener reference is cleared.
                        listen();
                    }
                    catch (IOException ignore)
                    {
                    }
                    finally
                    {
                        synchronized (MessageSwitch.this)
                        {
                            listener = null;
                        }
                    }
                }
            };
        listener.setName("MessageSwitch.listener");
        listener.start();
    }

    /**
     * Get a string in the form host:port designating the switch.
     */
    public String getHostAndPort() throws UnknownHostException
    {
        InetAddress here = InetAddress.getLocalHost();
        // Produces the "host:port" form that the MessageClient(String, String) constructor
        // accepts.
        return here.getHostName() + ":" + serverSocket.getLocalPort();
    }

    /**
     * Get the port on which the switch is operating.
     */
    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    private synchronized void broadcast(Task from, String[] args)
    {
        // Runs under the switch lock, so the list cannot change while it is walked; the sender
        // itself is skipped.
        for (int i = 0; i < taskList.size(); i++)
        {
            Task t = (Task) taskList.elementAt(i);
            if (t != from)
                t.send(from, args);
        }
    }

    private synchronized void send(Task from, String taskName, String[] args)
    {
        for (int i = 0; i < taskList.size(); i++)
        {
            Task t = (Task) taskList.elementAt(i);
            // A task that has not sent NAME has a null name and never matches; if two tasks share
            // a name, the earlier one in the list receives the message.
            if (taskName.equals(t.name))
            {
                t.send(from, args);
                return;
            }
        }

        // task not found!!!
        throw new IllegalArgumentException(taskName);
    }

    /**
     * Close down the message switch.
     */
    public synchronized void close()
    {
        // Set before the sockets are closed, so listen and each Task loop see it when their
        // blocked calls fail.
        stopping = true;

        try
        {
            serverSocket.close();
        }
        catch (IOException e)
        {
            handleException(e);
        }

        if (listener != null)
        {
            listener.interrupt();
        }

        for (int i = 0; i < taskList.size(); i++)
        {
            Task t = (Task) taskList.elementAt(i);
            // stop closes the task's streams and socket, which ends its run loop with an
            // IOException.
            t.stop();
        }
    }

    /**
     * This method is called with any exception from the MessageSwitch.
     * The default implementation ignores the exception.
     */
    protected void handleException(Exception e)
    {
    }

    private void listen() throws IOException
    {
        while (!stopping)
        {
            // Blocks until a client connects, and throws after close, which ends this loop and the
            // listener thread.
            Socket s = serverSocket.accept();
            Task t = new Task(s);
            new Thread(t).start();
            synchronized (this)
            {
                taskList.addElement(t);
                // Wakes any thread waiting on the switch's monitor for a new task.
                notifyAll();
            }
        }
    }

    /**
     * Every accepted Task, named or not; guarded by the switch's monitor.
     */
    private Vector taskList = new Vector();

    private class Task implements Runnable
    {
        Task(Socket s) throws IOException
        {
            socket = s;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            System.err.println(I18n.getString("msgswitch.open.to", s.getInetAddress()));
        }

        /**
         * Synchronized per task, so frames from several sender threads never interleave on this
         * socket. The MESSAGE frame carries the sender's name, or "" when the sender is null or
         * unnamed. A write failure goes to handleException and is not rethrown, so a broadcast
         * still reaches the remaining tasks.
         */
        public synchronized void send(Task from, String[] args)
        {
            String src = (from == null || from.name == null ? "" : from.name);
            try
            {
                out.writeByte(MessageClient.MESSAGE);
                out.writeUTF(src);
                out.writeShort(args.length);
                for (int i = 0; i < args.length; i++)
                    out.writeUTF(args[i]);
                out.flush();
            }
            catch (IOException e)
            {
                handleException(e);
            }
        }

        public void stop()
        {
            closeAll();
        }

        public void run()
        {
            try
            {
                while (!stopping)
                {
                    // readByte throws EOFException when the client disconnects, which is handled
                    // like any other IOException below.
                    int code = in.readByte();

                    System.err.println(I18n.getString("msgswitch.received", String.valueOf(code)));

                    switch (code)
                    {
                    case MessageClient.NAME:
                        // The name is set under the switch lock because send and broadcast read it
                        // while holding that lock.
                        synchronized (MessageSwitch.this)
                        {
                            name = in.readUTF();
                            System.err.println(I18n.getString("msgswitch.got.name", name));
                            MessageSwitch.this.notifyAll();
                        }
                        break;

                    case MessageClient.BROADCAST:
                        String[] bArgs = new String[in.readShort()];
                        for (int i = 0; i < bArgs.length; i++)
                            bArgs[i] = in.readUTF();
                        System.err.println(I18n.getString("msgswitch.got.broadcast", StringArray.join(bArgs)));
                        // Delivery runs on this task's thread and takes the switch lock, then each
                        // receiver's own lock.
                        MessageSwitch.this.broadcast(this, bArgs);
                        break;

                    case MessageClient.SEND:
                        String sTaskName = in.readUTF();
                        String[] sArgs = new String[in.readShort()];
                        for (int i = 0; i < sArgs.length; i++)
                            sArgs[i] = in.readUTF();
                        System.err.println(I18n.getString("msgswitch.got.send", sTaskName, StringArray.join(sArgs)));
                        MessageSwitch.this.send(this, sTaskName, sArgs);
                        break;
                    }
                }
            }
            catch (IOException e)
            {
                handleException(e);
            }
            finally
            {
                // Only a task that registered a name is removed from taskList here; its streams
                // are closed either way.
                if (name != null)
                {
                    synchronized (MessageSwitch.this)
                    {
                        MessageSwitch.this.taskList.removeElement(this);
                    }
                }

                closeAll();
            }
        }

        /**
         * Each close has its own try block, so a failure in one still lets the others run.
         */
        private void closeAll()
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
                handleException(e);
            }

            try
            {
                out.close();
            }
            catch (IOException e)
            {
                handleException(e);
            }

            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                handleException(e);
            }
        }

        String name;

        Socket socket;
        DataInputStream in;
        DataOutputStream out;
    }

    /**
     * Passed to ServerSocket as the queue length for connections not yet accepted.
     */
    private static final int DEFAULT_BACKLOG = 5;

    private Thread listener;
    private ServerSocket serverSocket;
    /**
     * Checked by listen and by every Task loop; set only by close.
     */
    private boolean stopping;
}

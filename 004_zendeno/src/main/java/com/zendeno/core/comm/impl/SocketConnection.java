/*
 * Runs a live session with the agent over a socket. connect resets the flags and starts a daemon
 * thread. That thread opens the socket, retrying while waitForAgent allows, checks the greeting
 * and protocol version, and sends the session settings. It then reads one line at a time and turns
 * each into a response for deliver. Commands are written as protocol lines from the calling
 * threads through a synchronized writer. Failures end the link through fireEnd with a type naming
 * the cause, while the closing and disposed flags keep a deliberate shutdown from being reported
 * as a lost connection. saveSnapshot asks the agent for its call trees and writes them, with the
 * kept responses, to a file.
 */
package com.zendeno.core.comm.impl;

import com.zendeno.agent.comm.RequestParameters;
import com.zendeno.core.analysis.filter.CoreThreadStatus;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.core.command.tree.CpuTreeRequest;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.ConnectionState;
import com.zendeno.core.comm.JvmState;
import com.zendeno.core.comm.NotConnectedException;
import com.zendeno.core.comm.StreamReader;
import com.zendeno.core.comm.data.AllocationUpdateData;
import com.zendeno.core.comm.data.CpuTreeUpdateData;
import com.zendeno.core.comm.event.LoadInfoHandler;
import com.zendeno.core.comm.event.UpdateEvent;
import com.zendeno.core.comm.event.UpdateListener;
import com.zendeno.core.comm.phases.BackgroundPhase;
import com.zendeno.core.comm.request.SessionSettings;
import com.zendeno.core.comm.response.AllObjectsResponse;
import com.zendeno.core.comm.response.ClassInfo;
import com.zendeno.core.comm.response.DataResponse;
import com.zendeno.core.comm.response.ErrorResponse;
import com.zendeno.core.comm.response.HprofSaveResponse;
import com.zendeno.core.comm.response.LoadInfo;
import com.zendeno.core.comm.response.LongResponse;
import com.zendeno.core.comm.response.SaveResponse;
import com.zendeno.core.comm.response.SnapshotSaveResponse;
import com.zendeno.core.comm.response.StringDataResponse;
import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.comm.response.ThreadDescriptionsResponse;
import com.zendeno.core.config.calltree.GroupingMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

/**
 * A live connection to the profiling agent over a socket, speaking {@link AgentProtocol}. The
 * agent greets with HELLO and the program's load info, the load info handler answers with the
 * session settings, and the agent's echo of them completes the connection.
 */
public class SocketConnection extends AbstractConnection {
    private final String host;
    private final int port;
    private final int timeoutSeconds;
    private final LoadInfoHandler loadInfoHandler;
    private final SocketFactory socketFactory;
    private final StreamReader streamReader;
    private final IdListListener idListListener;
    private final boolean waitForAgent;
    /**
     * The last set of class ids reported to idListListener, so that only changes are reported;
     * only the reader thread touches it.
     */
    private final Set<Long> classIds = new HashSet<>();
    /**
     * Volatile because close and dispose clear it from other threads; changes go through
     * synchronized blocks.
     */
    private volatile Socket socket;
    /**
     * Guarded by this: set in openSocket, cleared in closeSocket and used in write.
     */
    private Writer writer;
    private volatile boolean portBound;
    /**
     * Set by close, so the reader thread does not report the failure or end of stream that the
     * close causes.
     */
    private volatile boolean closing;
    /**
     * Set when a KILL command is sent.
     */
    private volatile boolean terminatedFromGui;

    /**
     * @param port the agent's port; a negative port picks a free one for a program that is
     *            still to be launched
     * @param streamReader where the agent's bytes come from instead of the socket, or null
     * @param waitForAgent whether to keep trying until the agent listens or the timeout passes
     */
    public SocketConnection(String host, int port, int timeoutSeconds, LoadInfoHandler loadInfoHandler,
            UpdateListener listener, SocketFactory socketFactory, StreamReader streamReader,
            boolean waitForAgent, IdListListener idListListener) {
        super(listener);
        this.host = host;
        // findFreePort gives -1 on failure, which run then reports as NO_VALID_PORT.
        this.port = port < 0 ? findFreePort() : port;
        this.timeoutSeconds = timeoutSeconds;
        this.loadInfoHandler = loadInfoHandler;
        this.socketFactory = socketFactory == null ? SocketFactory.getDefault() : socketFactory;
        this.streamReader = streamReader;
        this.idListListener = idListListener;
        this.waitForAgent = waitForAgent;
    }

    private static int findFreePort() {
        // Port 0 lets the operating system pick a free port; the server socket closes at once and
        // only the number is kept.
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            return serverSocket.getLocalPort();
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public synchronized void connect() {
        // Reset, so a connection that was closed or disposed before can be opened again.
        closing = false;
        disposed = false;
        portBound = false;
        // Requests from an earlier link will never be answered on the new one.
        clearPending();
        state = ConnectionState.CONNECTING;
        // The handshake and reads run on their own daemon thread, so connect returns at once.
        Thread thread = new Thread(this::run, "agent connection " + host + ":" + port);
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        // Only a failed free-port search leaves the port negative.
        if (port < 0) {
            fireEnd(UpdateEvent.Type.NO_VALID_PORT, null);
            return;
        }
        Socket socket;
        try {
            socket = openSocket();
        } catch (UnknownHostException e) {
            fireEnd(UpdateEvent.Type.UNKNOWN_HOST, e.getMessage());
            return;
        } catch (IOException e) {
            // Any other failure to open, including giving up after the retries, counts as a
            // timeout.
            fireEnd(UpdateEvent.Type.TIMED_OUT, e.getMessage());
            return;
        }
        // Null means close or dispose came first; they end the session themselves, so nothing is
        // reported here.
        if (socket == null) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(openInput(socket), StandardCharsets.UTF_8));
            AgentProtocol.Message hello = handshake(reader);
            if (hello == null) {
                return;
            }
            // A HELLO without name or pid gives "unknown" and 0.
            loadInfo = new LoadInfo(hello.get("name", "unknown"), hello.getLong("pid"), false);
            // Settings set beforehand come first. Otherwise the load info handler chooses them,
            // and no handler or a null answer ends the session without any event.
            SessionSettings settings = profilingSettings != null ? profilingSettings
                    : loadInfoHandler == null ? null : loadInfoHandler.handleLoadInfo(loadInfo);
            if (settings == null) {
                closeSocket();
                state = ConnectionState.CLOSED;
                return;
            }
            profilingSettings = settings;
            // Request id 0 marks a message outside any request. The agent's echo arrives as
            // SETTINGS in handle and makes the connection INITIALIZED.
            write(AgentProtocol.format(0, "SETTINGS", "config", settings.getConfig(), "sessionId",
                    settings.getSessionId()));
            readLoop(reader);
        } catch (IOException e) {
            // A failure while closing or after dispose is expected and is not reported.
            if (!closing && !disposed) {
                fireEnd(UpdateEvent.Type.CONNECTION_LOST, e.getMessage());
            }
        } finally {
            synchronized (this) {
                // Closes only the socket this run opened, not one that a later connect may already
                // have set.
                if (this.socket == socket) {
                    closeSocket();
                }
            }
            state = ConnectionState.CLOSED;
        }
    }

    /**
     * Tries until the agent listens or the timeout has passed, since a launched JVM opens its port
     * only after a while.
     *
     * @return the socket, or null if the connection was closed meanwhile
     */
    private Socket openSocket() throws IOException {
        // Example: a timeout of 0 or less still allows one second, and 10 allows about ten seconds
        // of attempts 200 ms apart.
        long end = System.currentTimeMillis() + Math.max(1, timeoutSeconds) * 1000L;
        while (true) {
            try {
                Socket socket = socketFactory.createSocket(host, port);
                // Checked under the lock against close and dispose, so a socket opened after a
                // close is closed again instead of kept.
                synchronized (this) {
                    if (closing || disposed) {
                        socket.close();
                        return null;
                    }
                    this.socket = socket;
                    // The writer is set together with the socket, so write sends nothing until the
                    // socket exists.
                    this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                }
                portBound = true;
                return socket;
            } catch (UnknownHostException e) {
                throw e;
            } catch (IOException e) {
                // Without waitForAgent the first failure is final; with it, attempts stop at the
                // deadline or on close or dispose.
                if (!waitForAgent || System.currentTimeMillis() > end || closing || disposed) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    // An interrupt ends the retries with the last connection error.
                    throw e;
                }
            }
        }
    }

    private InputStream openInput(Socket socket) throws IOException {
        // With a StreamReader the agent's bytes come through it, while writes still go to the
        // socket.
        if (streamReader == null) {
            return socket.getInputStream();
        }
        return new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    return streamReader.read();
                } catch (StreamReader.ReadException e) {
                    throw new IOException("reading from the tunnel failed", e);
                }
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // one byte at a time, so that a line is handed on without waiting for a full buffer
                int c = len == 0 ? 0 : read();
                if (c < 0) {
                    return -1;
                }
                if (len > 0) {
                    b[off] = (byte) c;
                }
                // Example: len 8 reads one byte and returns 1; len 0 reads nothing and returns 0,
                // as InputStream requires.
                return Math.min(len, 1);
            }
        };
    }

    /**
     * @return the agent's greeting, or null if the agent did not greet as expected
     */
    private AgentProtocol.Message handshake(BufferedReader reader) throws IOException {
        // Only the greeting has a read deadline. The timeout is cleared afterwards, so a quiet but
        // healthy agent does not end the read loop.
        socket.setSoTimeout(Math.max(1, timeoutSeconds) * 1000);
        String line;
        try {
            line = reader.readLine();
        } catch (SocketTimeoutException e) {
            line = null;
        }
        socket.setSoTimeout(0);
        AgentProtocol.Message hello = line == null ? null : AgentProtocol.parse(line);
        // Anything other than a parsable HELLO line, including end of stream, is reported as an
        // invalid answer with the line as its message.
        if (hello == null || !hello.kind.equals("HELLO")) {
            closeSocket();
            fireEnd(UpdateEvent.Type.INVALID_LIBRARY_VERSION_ANSWER, line);
            return null;
        }
        // A missing version reads as 0, so it also counts as wrong.
        if (hello.getLong("version") != AgentProtocol.VERSION) {
            closeSocket();
            fireEnd(UpdateEvent.Type.WRONG_LIBRARY_VERSION, hello.get("version"));
            return null;
        }
        // Counts the characters plus one for the newline that readLine strips, as write does for
        // sent lines.
        bytesReceived += line.length() + 1;
        return hello;
    }

    private void readLoop(BufferedReader reader) throws IOException {
        String line;
        // Lines that do not parse are skipped rather than ending the session.
        while ((line = reader.readLine()) != null) {
            bytesReceived += line.length() + 1;
            AgentProtocol.Message message = AgentProtocol.parse(line);
            if (message != null) {
                handle(message);
            }
        }
        // End of stream without close or dispose means the agent side hung up.
        if (!closing && !disposed) {
            fireEnd(UpdateEvent.Type.CONNECTION_LOST, "The profiled JVM closed the connection.");
        }
    }

    private void handle(AgentProtocol.Message message) {
        DataResponse response;
        UpdateEvent.Type type = UpdateEvent.Type.DATA_AVAILABLE;
        switch (message.kind) {
            case "SETTINGS":
                // The echo of the settings completes the handshake. Start time and state are set
                // before CONNECTION_ESTABLISHED, so listeners see a connected session, and
                // PARAMETERS_SET follows the settings response.
                response = new SessionSettings(message.get("config"), (int)message.getLong("sessionId"));
                startTime = System.currentTimeMillis();
                state = ConnectionState.INITIALIZED;
                fire(new UpdateEvent(this, UpdateEvent.Type.CONNECTION_ESTABLISHED, (String)null));
                deliver(response, type);
                fire(new UpdateEvent(this, UpdateEvent.Type.PARAMETERS_SET, (String)null));
                return;
            case "EXIT":
                // Only marks the JVM as dead; the read loop goes on until the stream ends.
                jvmState = JvmState.DEAD;
                return;
            case "TELEMETRY":
                // Missing fields read as 0.
                response = new TelemetryResponse(message.getLong("used"),
                        message.getLong("committed"), message.getLong("max"), (int)message.getLong("threads"),
                        (int)message.getLong("classes"));
                break;
            case "THREADS":
                List<ThreadDescriptionsResponse.ThreadDescription> threads = new ArrayList<>();
                for (String thread : message.getAll("t")) {
                    // At most three fields, so the third may contain commas; the first field is
                    // not used.
                    String[] parts = thread.split(",", 3);
                    threads.add(new ThreadDescriptionsResponse.ThreadDescription(parts[2], parts[1]));
                }
                response = new ThreadDescriptionsResponse(threads);
                break;
            case "CLASSES":
                List<ClassInfo> classes = new ArrayList<>();
                for (String c : message.getAll("c")) {
                    // Two numbers and then the class name, which may contain commas because of the
                    // split limit.
                    String[] parts = c.split(",", 3);
                    classes.add(new ClassInfo(parts[2], Long.parseLong(parts[0]), Long.parseLong(parts[1])));
                }
                response = new AllObjectsResponse(classes);
                reportClassIds(classes);
                break;
            case "HPROF":
                String saved = message.get("saved");
                // The status must name a SaveResponse.Status constant, or valueOf throws; the
                // saved path is optional.
                response = new HprofSaveResponse(SaveResponse.Status.valueOf(message.get("status")),
                        new File(message.get("target")), saved == null ? null : new File(saved), message.get("error"));
                break;
            case "CPU_TREE":
                // Both trees share one node format, so readCpuTree builds either.
                response = new CpuTreeUpdateData(readCpuTree(message));
                break;
            case "ALLOC_TREE":
                response = new AllocationUpdateData(readCpuTree(message));
                break;
            case "LONG":
                response = new LongResponse(message.getLong("value"));
                break;
            case "STRING":
                response = new StringDataResponse(message.get("value"));
                break;
            case "ERROR":
                // the failed command is the background phase whose error the window shows
                response = new ErrorResponse(message.get("message"), null, null, new BackgroundPhase(
                        message.get("command", "agent"), new IOException(message.get("message"))));
                type = UpdateEvent.Type.BACKGROUND_ERROR;
                break;
            // An unknown kind still answers its request, with an empty COMMAND_PROCESSED response.
            default:
                response = new DataResponse();
                type = UpdateEvent.Type.COMMAND_PROCESSED;
        }
        // The message id lets deliver route the response to its waiting request.
        response.setRequestId(message.id);
        deliver(response, type);
    }

    private void reportClassIds(List<ClassInfo> classes) {
        if (idListListener == null) {
            return;
        }
        Set<Long> ids = new HashSet<>();
        for (ClassInfo classInfo : classes) {
            // The ids are the hashCodes of the class names, the same ids readCpuTree gives its
            // classes.
            ids.add((long)classInfo.getName().hashCode());
        }
        // The listener hears only when the set changes, and it gets a copy of the set.
        if (!ids.equals(classIds)) {
            classIds.clear();
            classIds.addAll(ids);
            Collection<Long> contents = new ArrayList<>(ids);
            idListListener.idsChanged(contents);
        }
    }

    @Override
    protected void send(int id, CommandType type, RequestParameters params) {
        // Marked before writing, so isTerminatedFromGui is true even if the write fails.
        if (type == CommandType.KILL) {
            terminatedFromGui = true;
        }
        try {
            // The command's enum name becomes the kind, and the parameters' fields become the
            // values.
            write(AgentProtocol.formatFields(id, type.name(), params));
        } catch (IOException e) {
            // the reader notices the broken link and reports it
        }
    }

    /**
     * Synchronized, so lines from different threads are not interleaved. A null writer, before the
     * socket opens or after closing, drops the line without an error.
     */
    private synchronized void write(String line) throws IOException {
        if (writer == null) {
            return;
        }
        writer.write(line);
        writer.write('\n');
        writer.flush();
        bytesSent += line.length() + 1;
    }

    /**
     * Writes the data received so far and the recorded call trees to a snapshot file and reports
     * the outcome as a {@link SnapshotSaveResponse}.
     *
     * @return whether the snapshot was written
     */
    @Override
    public boolean saveSnapshot(File file, com.zendeno.core.heap.HeapSession heapSession, boolean disconnect,
            boolean cache) {
        SnapshotSaveResponse response;
        boolean saved;
        try {
            // requestTrees waits up to 30 seconds for the agent's answers before the file is
            // written.
            createSnapshotData(requestTrees()).write(file);
            response = new SnapshotSaveResponse(SaveResponse.Status.OK, file, null, null);
            saved = true;
        } catch (IOException e) {
            response = new SnapshotSaveResponse(SaveResponse.Status.GENERAL, null, null, null);
            saved = false;
        }
        // The outcome reaches the listeners through deliver whether the write succeeded or failed.
        deliver(response, UpdateEvent.Type.DATA_AVAILABLE);
        // A failed write keeps the connection open even when a disconnect was asked for.
        if (disconnect && saved) {
            try {
                close(false);
            } catch (IOException e) {
                // the snapshot is written
            }
        }
        return saved;
    }

    /**
     * Asks the agent for the recorded call trees, in each thread state and of the allocations.
     *
     * @return the trees that came, as {@link SnapshotData#trees} holds them
     */
    private Map<String, String> requestTrees() {
        Map<String, String> trees = new ConcurrentHashMap<>();
        // One count for each thread state and one for the allocation tree. Every answer counts
        // down, even one without a tree, so the wait ends as soon as all have answered.
        CountDownLatch answered = new CountDownLatch(CoreThreadStatus.values().length + 1);
        try {
            for (CoreThreadStatus status : CoreThreadStatus.values()) {
                requestTree(CommandType.INDEPENDENT_CPU_TREE, new CpuTreeRequest(null, GroupingMode.METHOD, status,
                        null), status.name(), trees, answered);
            }
            requestTree(CommandType.ALLOCATION_UPDATE, null, SnapshotData.ALLOCATIONS, trees, answered);
            // Trees whose answers have not come after 30 seconds are left out of the snapshot.
            answered.await(30, TimeUnit.SECONDS);
        } catch (NotConnectedException | InterruptedException e) {
            // the snapshot keeps the trees that came
        }
        return trees;
    }

    private void requestTree(CommandType type, RequestParameters params, String key, Map<String, String> trees,
            CountDownLatch answered) throws NotConnectedException {
        // The request carries its own listener, so its answer bypasses the connection listener.
        sendCommand(type, params, event -> {
            DataResponse response = event.getResponse();
            CallNode root = response instanceof CpuTreeUpdateData ? ((CpuTreeUpdateData)response).getCallStackTree()
                    : response instanceof AllocationUpdateData ? ((AllocationUpdateData)response).getAllocationTree()
                    : null;
            if (root != null) {
                List<Object> values = new ArrayList<>();
                addNodes(values, root, 1);
                // Stored as a whole protocol line with id 0 and the command name as kind, the form
                // SnapshotConnection parses back through readCpuTree.
                trees.put(key, AgentProtocol.format(0, type.name(), values.toArray()));
            }
            answered.countDown();
        });
    }

    /**
     * Adds the nodes below the parent and their methods as {@link #readCpuTree} reads them.
     */
    private void addNodes(List<Object> values, CallNode parent, int depth) {
        Iterator<CallNode> children = parent.childIterator();
        while (children.hasNext()) {
            CallNode node = children.next();
            // Descriptors come from classInfos, which readCpuTree filled when the tree arrived.
            MethodInfo method = classInfos().descriptors().get(node.getKey());
            // Adds m and n pairs in depth-first order with depth 1 directly under the root, and
            // the count and value in the field order readCpuTree reads them.
            values.addAll(Arrays.asList("m", node.getKey() + "," + method.getClassName() + "," + method.getMethodName(),
                    "n", depth + "," + node.getKey() + "," + node.getHitCount() + "," + node.getValue()));
            addNodes(values, node, depth + 1);
        }
    }

    @Override
    public void terminate() {
        // Sent as an ordinary command; any answer from the agent comes back through the read loop.
        sendCommand(CommandType.KILL);
    }

    @Override
    public boolean isTerminatedFromGui() {
        return terminatedFromGui;
    }

    @Override
    public void dispose() {
        // Unlike close, dispose sends no BYE to the agent.
        disposed = true;
        closeSocket();
    }

    @Override
    public void close(boolean hold) throws IOException {
        // Set before the socket closes, so the reader thread's resulting exception or end of
        // stream is not reported.
        closing = true;
        try {
            // Tells the agent the hold flag before the socket goes, with id 0 because it belongs
            // to no request.
            write(AgentProtocol.format(0, "BYE", "hold", hold));
        } catch (IOException e) {
            // already gone
        }
        closeSocket();
        state = ConnectionState.CLOSED;
    }

    @Override
    public void disconnect(boolean hold) throws IOException {
        close(hold);
    }

    /**
     * Synchronized with openSocket and write, so the socket and the writer are cleared together.
     */
    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
            socket = null;
            writer = null;
        }
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public boolean isPortBound() {
        return portBound;
    }

    @Override
    public boolean isListening() {
        // True from connect until the link is established or ends.
        return state == ConnectionState.CONNECTING;
    }

    @Override
    public boolean requiresAsyncDisconnect() {
        return false;
    }
}

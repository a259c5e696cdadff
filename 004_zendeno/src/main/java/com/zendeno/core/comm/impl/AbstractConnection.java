/*
 * Holds the bookkeeping that live and snapshot connections share. sendCommand gives each command
 * the next id from a counter starting at 1, records it as pending, optionally with a listener of
 * its own, and hands it to the subclass's send. The subclass answers through deliver. deliver
 * keeps responses that describe the JVM, clears the pending entry and passes the event to the
 * request's listener or else to the connection's listener. fireEnd marks the connection closed and
 * tells every waiting request and the connection listener. The byte counters, recording flags and
 * kept responses feed the statistics getters and createSnapshotData.
 */
package com.zendeno.core.comm.impl;

import com.zendeno.agent.comm.RequestParameters;
import com.zendeno.core.calltree.CallTreeRoot;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.ClassKind;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.Connection;
import com.zendeno.core.comm.ConnectionState;
import com.zendeno.core.comm.JvmState;
import com.zendeno.core.comm.JvmtiVersion;
import com.zendeno.core.comm.NotConnectedException;
import com.zendeno.core.comm.RecordingTimer;
import com.zendeno.core.comm.event.UpdateEvent;
import com.zendeno.core.comm.event.UpdateListener;
import com.zendeno.core.comm.request.RecordingParams;
import com.zendeno.core.comm.request.RecordingSettings;
import com.zendeno.core.comm.request.SessionSettings;
import com.zendeno.core.comm.response.AllObjectsResponse;
import com.zendeno.core.comm.response.ClusterCounts;
import com.zendeno.core.comm.response.DataResponse;
import com.zendeno.core.comm.response.LoadInfo;
import com.zendeno.core.comm.response.MemoryData;
import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.comm.response.ThreadDescriptionsResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What live and snapshot connections share: request ids, the requests waiting for an answer,
 * passing responses to the listeners, and keeping the data a snapshot is saved from.
 */
public abstract class AbstractConnection implements Connection {
    /**
     * fire skips this listener when it is null or after dispose.
     */
    private final UpdateListener listener;
    /**
     * Starts at 1, and each command takes the next value atomically, so ids stay unique across
     * calling threads.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * Maps the request id to the command type of every request sent and not yet answered.
     * requestUpdate searches its values to avoid duplicate updates, and waitForPendingRequests
     * polls it until it is empty.
     */
    private final Map<Integer, CommandType> pending = new ConcurrentHashMap<>();
    /**
     * Holds only requests sent with their own listener. deliver removes the entry so each listener
     * hears its answer once, and fireEnd tells those still here about the end.
     */
    private final Map<Integer, UpdateListener> requestListeners = new ConcurrentHashMap<>();
    protected volatile boolean disposed;
    protected volatile ConnectionState state = ConnectionState.CREATED;
    protected volatile JvmState jvmState = JvmState.RUNNING;
    protected volatile long startTime;
    private volatile long lastDataTime;
    protected volatile long bytesReceived;
    protected volatile long bytesSent;
    /**
     * The counter values at the last delta call; the synchronized delta getters read and reset
     * them together.
     */
    private long lastReceived;
    private long lastSent;
    private final RecordingTimer recordingTimer = new RecordingTimer();
    /**
     * Set from the RecordingParams of SET_RECORD_CPU and SET_RECORD_ALLOC commands when they are
     * sent, not when the agent confirms them.
     */
    private boolean cpuRecording;
    private boolean allocRecording;
    protected SessionSettings profilingSettings;
    protected LoadInfo loadInfo;
    /**
     * The newest response of each class, guarded by synchronizing on the map itself. A
     * LinkedHashMap keeps the order of first arrival, which a snapshot replays on connect.
     */
    protected final Map<Class<? extends DataResponse>, DataResponse> latest = new LinkedHashMap<>();
    private final com.zendeno.core.comm.ClassInfos classInfos = new com.zendeno.core.comm.ClassInfos();

    protected AbstractConnection(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Hands the command on; the answer comes back through {@link #deliver}.
     */
    protected abstract void send(int id, CommandType type, RequestParameters params);

    @Override
    public int sendCommand(CommandType type) {
        return sendCommand(type, null);
    }

    @Override
    public int sendCommand(CommandType type, RequestParameters params) {
        int id = nextId.getAndIncrement();
        // The recording switches are noted before sending, so isRecordingActive reflects the
        // command at once.
        if (params instanceof RecordingParams) {
            if (type == CommandType.SET_RECORD_CPU) {
                cpuRecording = ((RecordingParams)params).isEnabled();
            } else if (type == CommandType.SET_RECORD_ALLOC) {
                allocRecording = ((RecordingParams)params).isEnabled();
            }
        }
        // Registered before send, so an answer that arrives on another thread before this method
        // returns still finds its entry and removes it.
        pending.put(id, type);
        send(id, type, params);
        return id;
    }

    @Override
    public int sendCommand(CommandType type, RequestParameters params, UpdateListener requestListener)
            throws NotConnectedException {
        // Unlike the two-argument form, this form refuses to send unless the state is INITIALIZED.
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        int id = nextId.getAndIncrement();
        // The listener goes in before send for the same reason as the pending entry: a fast answer
        // must find it.
        requestListeners.put(id, requestListener);
        pending.put(id, type);
        send(id, type, params);
        return id;
    }

    @Override
    public void requestUpdate(CommandType type) {
        requestUpdate(type, null);
    }

    @Override
    public void requestUpdate(CommandType type, RequestParameters params) {
        // an update still on its way makes a second one needless
        if (!pending.containsValue(type)) {
            sendCommand(type, params);
        }
    }

    /**
     * Passes a response to the listener of its request, or else to the connection's listener.
     */
    protected void deliver(DataResponse response, UpdateEvent.Type type) {
        // Any delivered response counts as fresh data for the five-second window of isDataFlowing.
        lastDataTime = System.currentTimeMillis();
        keep(response);
        int id = response.getRequestId();
        // Removing an id that is not pending does nothing, so agent messages with id 0 simply fall
        // through to the connection listener.
        pending.remove(id);
        UpdateListener requestListener = requestListeners.remove(id);
        UpdateEvent event = new UpdateEvent(this, type, response);
        // A request with its own listener keeps its answer away from the connection listener.
        if (requestListener != null) {
            requestListener.updateReceived(event);
        } else {
            fire(event);
        }
    }

    protected void keep(DataResponse response) {
        // Locks the same map as createSnapshotData, so a snapshot never copies it while a response
        // is being stored.
        synchronized (latest) {
            // only what describes the JVM goes into a snapshot, not the outcome of commands
            if (response instanceof TelemetryResponse || response instanceof ThreadDescriptionsResponse
                    || response instanceof AllObjectsResponse) {
                // Keyed by the exact class, so a newer response of the same class replaces the
                // older one but keeps its place in the order.
                latest.put(response.getClass(), response);
            }
        }
    }

    protected void fire(UpdateEvent event) {
        if (Connection.DEBUG) {
            System.err.println("connection: " + event.getType() + " " + event.getMessage());
        }
        // After dispose, events are dropped instead of reaching the listener.
        if (!disposed && listener != null) {
            listener.updateReceived(event);
        }
    }

    /**
     * Reports the end of the link to the listener and to every request still waiting.
     */
    protected void fireEnd(UpdateEvent.Type type, String message) {
        // Closed first, so isConnected is already false when any listener runs.
        state = ConnectionState.CLOSED;
        pending.clear();
        // Copied and cleared before the callbacks run. The listeners see a fixed list, and a
        // request one of them sends now is not swept away by the clear.
        List<UpdateListener> waiting = new ArrayList<>(requestListeners.values());
        requestListeners.clear();
        UpdateEvent event = new UpdateEvent(this, type, message);
        for (UpdateListener requestListener : waiting) {
            requestListener.updateReceived(event);
        }
        // The connection listener hears the end after every waiting request.
        fire(event);
    }

    /**
     * Forgets the requests of a link that is opened anew; their answers will not come.
     */
    protected void clearPending() {
        pending.clear();
        requestListeners.clear();
    }

    /**
     * Builds the call tree from its nodes in depth-first order ("n=depth,method id,invocations,time
     * in us", allocations and bytes in an allocation tree; depth 1 under the root) and names its
     * methods ("m=method id,class name,method name") in {@link #classInfos()}, where the call
     * trees' readers look them up by node key.
     */
    protected CallTreeRoot readCpuTree(AgentProtocol.Message message) {
        // Method descriptors are read before any node. computeIfAbsent keeps a descriptor already
        // known under the same id. The split limit of 3 lets the method name contain commas, and
        // the class id is the hashCode of the class name.
        for (String method : message.getAll("m")) {
            String[] parts = method.split(",", 3);
            classInfos().descriptors().computeIfAbsent(Long.parseLong(parts[0]), id -> new MethodInfo(id,
                    new com.zendeno.core.calltree2.ClassInfo(parts[1].hashCode(), parts[1], 0, null, ClassKind.CLASS,
                            false), parts[2], "", 0));
        }
        CallTreeRoot root = new CallTreeRoot();
        List<CallNode> path = new ArrayList<>();
        path.add(root);
        for (String node : message.getAll("n")) {
            // Example: nodes at depths 1 (A), 2 (B), 2 (C) and 1 (D) give root→A→B, root→A→C and
            // root→D.
            String[] parts = node.split(",");
            int depth = Integer.parseInt(parts[0]);
            CallNode callNode = new CallNode(Long.parseLong(parts[1]), (short)-1);
            // The fourth field is the summed value and the third the count.
            callNode.addValueAndCount(Long.parseLong(parts[3]), Integer.parseInt(parts[2]));
            // Drops every entry deeper than this node's parent, leaving path[depth-1] as the
            // parent. Depths must start at 1 and grow by at most one from node to node.
            path.subList(depth, path.size()).clear();
            path.get(depth - 1).addChild(callNode);
            path.add(callNode);
        }
        return root;
    }

    /**
     * @param trees the recorded call trees, as {@link SnapshotData#trees} holds them
     */
    protected SnapshotData createSnapshotData(Map<String, String> trees) {
        synchronized (latest) {
            // Runs under the same lock as keep; the SnapshotData constructor copies the map, so
            // later responses do not change the snapshot.
            return new SnapshotData(loadInfo, startTime, latest, trees);
        }
    }

    @Override
    public void waitForPendingRequests() {
        // Returns after 30 seconds, when the connection is no longer INITIALIZED, or on interrupt.
        // Answers may therefore still be outstanding on return.
        long end = System.currentTimeMillis() + 30000;
        while (!pending.isEmpty() && isConnected() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public int getPendingCount() {
        return pending.size();
    }

    @Override
    public int getPendingRequestCount() {
        return requestListeners.size();
    }

    @Override
    public ConnectionState getState() {
        return state;
    }

    @Override
    public boolean isConnected() {
        return state == ConnectionState.INITIALIZED;
    }

    @Override
    public boolean isClosed() {
        return state == ConnectionState.CLOSED;
    }

    @Override
    public JvmState getJvmState() {
        return jvmState;
    }

    @Override
    public JvmtiVersion getJvmtiVersion() {
        return JvmtiVersion.getDefault();
    }

    @Override
    public boolean isDataFlowing() {
        // True only while connected and some response arrived in the last 5000 ms. lastDataTime
        // starts at 0, so before any data this is false.
        return isConnected() && System.currentTimeMillis() - lastDataTime < 5000;
    }

    @Override
    public void setProfilingSettings(SessionSettings settings) {
        profilingSettings = settings;
    }

    @Override
    public RecordingSettings getRecordingSettings() {
        // Built from the CPU flag alone; the allocation flag is not passed.
        return new RecordingSettings(cpuRecording);
    }

    @Override
    public boolean isRecordingActive() {
        return cpuRecording || allocRecording;
    }

    @Override
    public ClusterCounts getClusterCounts() {
        return new ClusterCounts();
    }

    @Override
    public MemoryData getMemoryData() {
        return null;
    }

    @Override
    public RecordingTimer getRecordingTimer() {
        return recordingTimer;
    }

    @Override
    public List<com.zendeno.core.comm.response.CommandQueue.Entry> getPendingCommands() {
        return new ArrayList<>();
    }

    @Override
    public com.zendeno.core.cpu.CpuMode getCpuMode() {
        return com.zendeno.core.cpu.CpuMode.NONE;
    }

    @Override
    public Map<Long, com.zendeno.core.model.ThreadInfo> getThreadInfos() {
        return new java.util.HashMap<>();
    }

    @Override
    public com.zendeno.core.model.TimelineData getTimeline() {
        return ConnectionDefaults.EMPTY_TIMELINE;
    }

    @Override
    public com.zendeno.core.model.HprofType getHprofType() {
        return com.zendeno.core.model.HprofType.NONE;
    }

    @Override
    public Map<String, com.zendeno.agent.probe.ProbeInfo> getProbes() {
        return new java.util.HashMap<>();
    }

    @Override
    public com.zendeno.core.comm.ScriptEvaluator getScriptEvaluator() {
        // The agent stand-in runs no scripts.
        return new com.zendeno.core.comm.ScriptEvaluator() {
            @Override
            public List<Object> evaluate(String expression) {
                throw new UnsupportedOperationException("the agent evaluates no expressions");
            }

            @Override
            public String evaluateToString(String expression,
                    com.zendeno.frontend.script.eval.EvaluationOptions options) {
                throw new UnsupportedOperationException("the agent evaluates no expressions");
            }
        };
    }

    @Override
    public boolean saveSnapshot(File file, com.zendeno.core.heap.HeapSession heapSession, boolean disconnect,
            boolean cache) {
        return false;
    }

    @Override
    public boolean isHeapDumpAvailable() {
        return false;
    }

    @Override
    public int getMaxRecordedObjects() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean hasProbeData() {
        return false;
    }

    @Override
    public File getSnapshotFile() {
        return null;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getBytesReceived() {
        return bytesReceived;
    }

    @Override
    public synchronized long getReceivedBytesDelta() {
        // Example: a counter at 1500 after a previous call at 1000 gives 500 and makes 1500 the
        // new baseline.
        long delta = bytesReceived - lastReceived;
        lastReceived = bytesReceived;
        return delta;
    }

    @Override
    public synchronized long getSentBytesDelta() {
        long delta = bytesSent - lastSent;
        lastSent = bytesSent;
        return delta;
    }

    @Override
    public long getElapsedTime() {
        // Zero until startTime is set, which happens when the agent echoes the settings or a
        // snapshot is loaded.
        return startTime == 0 ? 0 : System.currentTimeMillis() - startTime;
    }

    @Override
    public com.zendeno.core.comm.ClassInfos classInfos() {
        return classInfos;
    }

    @Override
    public com.zendeno.core.commands.request.InstrumentationMode instrumentationMode() {
        // The agent stand-in samples the threads; it instruments no methods.
        return com.zendeno.core.commands.request.InstrumentationMode.SAMPLING;
    }
}

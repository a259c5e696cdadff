package com.zendeno.core.comm;

import com.zendeno.agent.comm.RequestParameters;
import com.zendeno.core.comm.event.UpdateListener;
import com.zendeno.core.comm.request.RecordingSettings;
import com.zendeno.core.comm.request.SessionSettings;
import com.zendeno.core.comm.response.ClusterCounts;
import com.zendeno.core.comm.response.MemoryData;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A session's link to the profiling agent in the profiled JVM, or to a snapshot file that stands
 * in for it. Commands are answered by responses carrying the command's request id; everything
 * the connection learns reaches its update listener.
 */
public interface Connection {
    boolean DEBUG = Boolean.getBoolean("zendeno.debugConnection");

    /**
     * Starts connecting in the background; the listener hears CONNECTION_ESTABLISHED or the
     * reason it failed.
     */
    void connect();

    /**
     * Sends a command.
     *
     * @return the request id its responses carry
     */
    int sendCommand(CommandType type);

    int sendCommand(CommandType type, RequestParameters params);

    /**
     * Sends a command whose responses go to the passed listener and not to the connection's
     * listener.
     */
    int sendCommand(CommandType type, RequestParameters params, UpdateListener listener)
            throws NotConnectedException;

    /**
     * Sends a command unless one of the same type still waits for its answer.
     */
    void requestUpdate(CommandType type);

    void requestUpdate(CommandType type, RequestParameters params);

    /**
     * Stops reporting to the listener and drops the link without reporting it as lost.
     */
    void dispose();

    /**
     * Closes the link to the agent.
     *
     * @param hold whether the profiled JVM is asked to wait for a new connection
     */
    void close(boolean hold) throws InterruptedException, IOException;

    /**
     * Closes the link so that connect can open it again.
     */
    void disconnect(boolean hold) throws InterruptedException, IOException;

    /**
     * Asks the profiled JVM to exit.
     */
    void terminate();

    boolean isTerminatedFromGui();

    int getPort();

    /**
     * @return whether a socket was opened to the port, whoever answered on it
     */
    boolean isPortBound();

    boolean isConnected();

    /**
     * @return whether the connection is still waiting for the agent to answer
     */
    boolean isListening();

    boolean isClosed();

    ConnectionState getState();

    JvmState getJvmState();

    JvmtiVersion getJvmtiVersion();

    /**
     * @return whether data arrived during the last seconds
     */
    boolean isDataFlowing();

    int getPendingCount();

    int getPendingRequestCount();

    void waitForPendingRequests();

    boolean requiresAsyncDisconnect();

    /**
     * @return the snapshot file this connection reads, or null for a live connection
     */
    File getSnapshotFile();

    boolean isHeapDumpAvailable();

    ClusterCounts getClusterCounts();

    /**
     * @return the recorded objects, or null before the agent has reported any
     */
    MemoryData getMemoryData();

    RecordingTimer getRecordingTimer();

    /**
     * @return the requests that wait for their answer
     */
    List<com.zendeno.core.comm.response.CommandQueue.Entry> getPendingCommands();

    com.zendeno.core.cpu.CpuMode getCpuMode();

    Map<Long, com.zendeno.core.model.ThreadInfo> getThreadInfos();

    com.zendeno.core.model.TimelineData getTimeline();

    com.zendeno.core.model.HprofType getHprofType();

    Map<String, com.zendeno.agent.probe.ProbeInfo> getProbes();

    ScriptEvaluator getScriptEvaluator();

    /**
     * Saves what the connection holds as a snapshot file; the outcome also arrives as a
     * SnapshotSaveResponse.
     *
     * @param disconnect whether the connection is closed once the snapshot is saved
     * @param cache whether the heap analysis is kept next to the file
     * @return whether the snapshot was written
     */
    boolean saveSnapshot(File file, com.zendeno.core.heap.HeapSession heapSession, boolean disconnect, boolean cache);

    /**
     * Sets the settings that the next connect sends, without asking the load info handler.
     */
    void setProfilingSettings(SessionSettings settings);

    RecordingSettings getRecordingSettings();

    boolean isRecordingActive();

    int getMaxRecordedObjects();

    boolean hasProbeData();

    long getStartTime();

    long getBytesReceived();

    long getReceivedBytesDelta();

    long getSentBytesDelta();

    long getElapsedTime();

    /**
     * @return the methods of the profiled JVM that the agent has named, by id
     */
    ClassInfos classInfos();

    /**
     * @return how the agent measures CPU times
     */
    com.zendeno.core.commands.request.InstrumentationMode instrumentationMode();
}

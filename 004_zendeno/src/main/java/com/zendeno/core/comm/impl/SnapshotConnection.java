/*
 * Replays a snapshot file as a session whose JVM is dead. The constructor reads the file once and
 * seeds the kept responses, load info and start time. connect and every send run as tasks on one
 * daemon thread, so answers come in the order they were asked. connect replays the kept responses
 * as data. Each command is answered with the kept response of the matching kind, a call tree
 * rebuilt from its stored text, or an empty COMMAND_PROCESSED answer.
 */
package com.zendeno.core.comm.impl;

import com.zendeno.agent.comm.RequestParameters;
import com.zendeno.core.analysis.filter.CoreThreadStatus;
import com.zendeno.core.calltree.CallTreeRoot;
import com.zendeno.core.command.tree.CpuTreeRequest;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.ConnectionState;
import com.zendeno.core.comm.JvmState;
import com.zendeno.core.comm.data.AllocationUpdateData;
import com.zendeno.core.comm.data.CpuTreeUpdateData;
import com.zendeno.core.comm.event.UpdateEvent;
import com.zendeno.core.comm.event.UpdateListener;
import com.zendeno.core.comm.response.AllObjectsResponse;
import com.zendeno.core.comm.response.ConnectionStatusResponse;
import com.zendeno.core.comm.response.DataResponse;
import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.comm.response.ThreadDescriptionsResponse;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A connection that reads a saved snapshot file and answers the session's requests from it as
 * the agent did when the snapshot was taken.
 */
public class SnapshotConnection extends AbstractConnection {
    private final File file;
    private final SnapshotData data;
    private final String error;
    /**
     * One thread runs the tasks in the order they are submitted; as a daemon it does not keep the
     * JVM alive.
     */
    private final ExecutorService answers = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "snapshot answers");
        thread.setDaemon(true);
        return thread;
    });

    public SnapshotConnection(File file, UpdateListener listener) {
        super(listener);
        this.file = file;
        SnapshotData read = null;
        String message = null;
        try {
            read = SnapshotData.read(file);
        } catch (IOException e) {
            // A read failure is kept as the message connect reports, instead of failing the
            // constructor.
            message = e.getMessage();
        }
        data = read;
        error = message;
        jvmState = JvmState.DEAD;
        // With an unreadable file the inherited fields keep their defaults.
        if (data != null) {
            loadInfo = data.loadInfo;
            latest.putAll(data.latest);
            startTime = data.startTime;
        }
    }

    /**
     * @return whether the file could be read as a snapshot
     */
    public boolean isValid() {
        return data != null;
    }

    public File getFile() {
        return file;
    }

    /**
     * @return whether the snapshot is taken from a running session instead of a file
     */
    public boolean isLiveSnapshot() {
        return false;
    }

    public ConnectionStatusResponse.SnapshotInfo getSnapshotInfo() {
        return data == null ? null : new ConnectionStatusResponse.SnapshotInfo();
    }

    @Override
    public void connect() {
        answers.execute(() -> {
            if (data == null) {
                // An unreadable file ends the connection at once, with the read error as its
                // message.
                fireEnd(UpdateEvent.Type.UNRECOVERABLE_ERROR, error);
                return;
            }
            state = ConnectionState.INITIALIZED;
            fire(new UpdateEvent(this, UpdateEvent.Type.CONNECTION_ESTABLISHED, (String)null));
            // Replays the responses in the order the file keeps them.
            for (DataResponse response : data.latest.values()) {
                fire(new UpdateEvent(this, UpdateEvent.Type.DATA_AVAILABLE, response));
            }
        });
    }

    @Override
    protected void send(int id, CommandType type, RequestParameters params) {
        answers.execute(() -> {
            DataResponse stored = null;
            // Without data every command falls to the default branch, so data.latest and readTree
            // are only reached when data is present.
            switch (data == null ? CommandType.PING : type) {
                case HEAP_USAGE:
                case TELEMETRY_DATA:
                    stored = data.latest.get(TelemetryResponse.class);
                    break;
                case THREAD_DESCRIPTIONS:
                    stored = data.latest.get(ThreadDescriptionsResponse.class);
                    break;
                case GET_CLASSES:
                case TOTAL_HEAP_USAGE:
                    stored = data.latest.get(AllObjectsResponse.class);
                    break;
                case INDEPENDENT_CPU_TREE:
                    // Stored CPU trees are keyed by thread state name; a request without
                    // CpuTreeRequest parameters gets the ALL tree.
                    CallTreeRoot cpuTree = readTree((params instanceof CpuTreeRequest
                            ? ((CpuTreeRequest)params).getThreadStatus() : CoreThreadStatus.ALL).name());
                    stored = cpuTree == null ? null : new CpuTreeUpdateData(cpuTree);
                    break;
                case ALLOCATION_UPDATE:
                    CallTreeRoot allocationTree = readTree(SnapshotData.ALLOCATIONS);
                    stored = allocationTree == null ? null : new AllocationUpdateData(allocationTree);
                    break;
                default:
                    break;
            }
            // A kind the snapshot lacks still gets an empty COMMAND_PROCESSED answer, so the
            // request leaves the pending set.
            DataResponse response = stored != null ? stored : new DataResponse();
            response.setRequestId(id);
            deliver(response, stored != null ? UpdateEvent.Type.DATA_AVAILABLE : UpdateEvent.Type.COMMAND_PROCESSED);
        });
    }

    /**
     * @return a new tree from the snapshot's, so that a view may change it, or null if the
     *         snapshot has none under the key
     */
    private CallTreeRoot readTree(String key) {
        String tree = data.trees.get(key);
        // The stored text is a whole agent line, so it goes through the same parser and
        // readCpuTree as live trees.
        return tree == null ? null : readCpuTree(AgentProtocol.parse(tree));
    }

    @Override
    public File getSnapshotFile() {
        return file;
    }

    /**
     * Does nothing, since the snapshot's JVM is already dead.
     */
    @Override
    public void terminate() {
    }

    @Override
    public boolean isTerminatedFromGui() {
        return false;
    }

    @Override
    public void dispose() {
        // Only silences fire; the answer thread keeps running until close.
        disposed = true;
    }

    @Override
    public void close(boolean hold) {
        state = ConnectionState.CLOSED;
        // Stops new tasks from being accepted; tasks already queued still run.
        answers.shutdown();
    }

    @Override
    public void disconnect(boolean hold) {
        close(hold);
    }

    @Override
    public int getPort() {
        // -1 because a snapshot has no port.
        return -1;
    }

    @Override
    public boolean isPortBound() {
        return false;
    }

    @Override
    public boolean isListening() {
        return false;
    }

    @Override
    public boolean requiresAsyncDisconnect() {
        return false;
    }
}

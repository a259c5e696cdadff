package com.zendeno.core.comm;

import com.zendeno.core.comm.event.LoadInfoHandler;
import com.zendeno.core.comm.event.UpdateListener;
import com.zendeno.core.comm.impl.IdListListener;
import com.zendeno.core.comm.impl.SocketConnection;

import javax.net.SocketFactory;

/**
 * Creates the connections of a session.
 */
public class ConnectionFactory {
    private ConnectionFactory() {
    }

    /**
     * Opens a snapshot file; it is read when {@link Connection#connect()} is called.
     */
    public static Connection openSnapshot(UpdateListener listener, boolean cache, java.io.File file, int version,
            com.zendeno.core.cpu.AnalysisOptions analysisOptions, com.zendeno.core.heap.HeapSession heapSession,
            Object reserved, com.zendeno.core.cpu.AnalysisOptions defaultOptions, boolean interactive,
            com.zendeno.core.hprof.HprofParsing hprofParsing, java.io.File hprofFile) {
        return new com.zendeno.core.comm.impl.SnapshotConnection(file, listener);
    }

    /**
     * Creates a connection to the profiling agent; it connects when {@link Connection#connect()}
     * is called.
     *
     * @param port the agent's port, or a negative value to pick a free port for a program to be
     *            launched
     * @param timeoutSeconds how long to wait for the agent
     * @param streamReader where the agent's bytes come from instead of the socket, or null
     * @param waitForAgent whether to keep trying until the agent listens or the timeout passes
     */
    public static Connection connect(String host, int port, int timeoutSeconds, LoadInfoHandler loadInfoHandler,
            UpdateListener listener, SocketFactory socketFactory, StreamReader streamReader, boolean waitForAgent,
            IdListListener idListListener) {
        return new SocketConnection(host, port, timeoutSeconds, loadInfoHandler, listener, socketFactory,
                streamReader, waitForAgent, idListListener);
    }
}

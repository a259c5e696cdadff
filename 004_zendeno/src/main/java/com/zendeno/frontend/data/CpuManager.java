package com.zendeno.frontend.data;

import com.zendeno.core.comm.CommandStreamException;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.Connection;
import com.zendeno.core.comm.NotConnectedException;
import com.zendeno.core.command.tree.CpuTreeRequest;
import com.zendeno.core.commands.callback.TreeUpdateCallback;
import com.zendeno.core.commands.request.InstrumentationMode;

import java.util.EventListener;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The CPU data of a session: whether it is recorded, and the call trees that the views request
 * from the agent over the session's connection.
 */
public class CpuManager {
    private final Supplier<Connection> connection;
    private final InstrumentationMode instrumentationMode;
    private boolean recorded;
    private final Channel channel = new Channel();

    /**
     * @param connection the session's current connection, null while there is none
     */
    public CpuManager(Supplier<Connection> connection, InstrumentationMode instrumentationMode) {
        this.connection = connection;
        this.instrumentationMode = instrumentationMode;
    }

    public boolean isRecording() {
        Connection current = connection.get();
        boolean recording = current != null && current.getRecordingSettings().isCpu();
        recorded |= recording;
        return recording;
    }

    /** Whether CPU data was recorded in this session or comes from a snapshot. */
    public boolean hasData() {
        Connection current = connection.get();
        return isRecording() || recorded || current != null && current.getSnapshotFile() != null;
    }

    /**
     * @return where the views subscribe to the session's CPU data
     */
    public Channel getChannel() {
        return channel;
    }

    public InstrumentationMode getInstrumentationMode() {
        return instrumentationMode;
    }

    /**
     * Asks the agent for a CPU call tree; the callback receives the agent's updates.
     *
     * @throws CommandStreamException when the session is not connected
     */
    public void requestTree(CpuTreeRequest request, TreeUpdateCallback callback) throws CommandStreamException {
        Connection current = connection.get();
        try {
            if (current == null) {
                throw new NotConnectedException();
            }
            current.sendCommand(CommandType.INDEPENDENT_CPU_TREE, request, callback::dataReceived);
        } catch (NotConnectedException e) {
            throw new CommandStreamException("Not connected");
        }
    }

    /**
     * The kinds of views that take the session's CPU data as it comes.
     */
    public static class Channel {
        private final Set<Class<? extends EventListener>> subscribed = ConcurrentHashMap.newKeySet();

        public void subscribe(Class<? extends EventListener> listenerType) {
            subscribed.add(listenerType);
        }
    }
}

package com.zendeno.core.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.core.analysis.filter.CoreThreadStatus;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.core.command.tree.CpuTreeRequest;
import com.zendeno.core.comm.data.AllocationUpdateData;
import com.zendeno.core.comm.data.CpuTreeUpdateData;
import com.zendeno.core.comm.event.UpdateEvent;
import com.zendeno.core.comm.impl.SnapshotConnection;
import com.zendeno.core.comm.request.RecordingParams;
import com.zendeno.core.comm.request.SessionSettings;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.standin.StandInAgentFixture;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The connection to the agent stand-in in a JVM the test starts with it: the calls and allocations
 * it samples; and an answer that is no agent's, and a file that is no snapshot.
 */
class AgentConnectionTest {
    @TempDir
    File dir;

    /**
     * The listener passed to the connection adds events from the connection's side; the blocking
     * queue hands them to the test thread.
     */
    private final BlockingQueue<UpdateEvent> events = new LinkedBlockingQueue<>();

    private UpdateEvent next(UpdateEvent.Type type) throws InterruptedException {
        // Each call waits up to 20 seconds in total, polling in half-second steps; events of other
        // types are dropped, not kept for later calls.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            UpdateEvent event = events.poll(500, TimeUnit.MILLISECONDS);
            if (event != null && event.getType() == type) {
                return event;
            }
        }
        throw new AssertionError("no " + type);
    }

    /**
     * Data events whose response is of another class are dropped; each wait inside has its own 20
     * second limit, so the total wait can be longer.
     */
    private <T> T nextData(Class<T> type) throws InterruptedException {
        while (true) {
            UpdateEvent event = next(UpdateEvent.Type.DATA_AVAILABLE);
            if (type.isInstance(event.getResponse())) {
                return type.cast(event.getResponse());
            }
        }
    }

    private static int freePort() throws Exception {
        // Binding to port 0 lets the system choose a free port, which is read before the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The node of the method with this name under the node, searched depth first, or null. */
    private static CallNode find(CallNode node, Connection connection, String name) {
        for (int i = 0; i < node.getChildCount(); i++) {
            // Keys are resolved through the connection's method descriptors; a node whose key has
            // none is searched through, never matched.
            MethodInfo method = connection.classInfos().descriptors().get(node.getChild(i).getKey());
            // A child's whole subtree is searched before its later siblings, so the first match
            // depth first wins.
            CallNode found = method != null && method.getMethodName().equals(name) ? node.getChild(i)
                    : find(node.getChild(i), connection, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void launchedAgentSamplesTheCallsAndAllocationsWhileRecording() throws Exception {
        File library = StandInAgentFixture.build(new File(dir, "bin"));
        int port = freePort();
        // The free port reaches the agent as its "port=" option.
        Process jvm = StandInAgentFixture.startJvm("-agentpath:" + library + "=port=" + port);
        try {
            // The settings function always returns an empty config element with session id 1, and
            // update events go into the queue.
            Connection connection = ConnectionFactory.connect("127.0.0.1", port, 20,
                    li -> new SessionSettings("<config/>", 1), events::add, null, null, true, null);
            connection.connect();
            // Recording commands are sent only once the established event has arrived.
            next(UpdateEvent.Type.CONNECTION_ESTABLISHED);
            connection.sendCommand(CommandType.SET_RECORD_CPU, new RecordingParams(true, null));
            connection.sendCommand(CommandType.SET_RECORD_ALLOC, new RecordingParams(true, null));
            CallNode busy = null;
            CallNode main = null;
            // Every 100 ms the loop asks for a CPU tree grouped by method for running threads and
            // for an allocation update, until both methods are found or 20 seconds pass.
            for (long end = System.currentTimeMillis() + 20000; (busy == null || main == null) && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
                connection.sendCommand(CommandType.INDEPENDENT_CPU_TREE,
                        new CpuTreeRequest(null, GroupingMode.METHOD, CoreThreadStatus.RUNNING, null));
                // nextData skips data events of other classes, for example an allocation update
                // still pending from the previous round.
                busy = find(nextData(CpuTreeUpdateData.class).getCallStackTree(), connection, "busy");
                connection.sendCommand(CommandType.ALLOCATION_UPDATE);
                main = find(nextData(AllocationUpdateData.class).getAllocationTree(), connection, "main");
            }
            // the running method with its caller, times and counts
            assertNotNull(busy);
            // The busy node's parent must resolve to the profiled program's main, so the caller
            // relation was recorded.
            MethodInfo caller = connection.classInfos().descriptors().get(busy.getParent().getKey());
            assertEquals(StandInAgentFixture.ProfiledProgram.class.getName() + ".main",
                    caller.getClassName() + "." + caller.getMethodName());
            assertTrue(busy.getHitCount() > 0 && busy.getValue() > 0);
            // the bytes that main allocates, as a count of allocations and their size
            assertNotNull(main);
            assertEquals(StandInAgentFixture.ProfiledProgram.class.getName(),
                    connection.classInfos().descriptors().get(main.getKey()).getClassName());
            // For allocation nodes the count and value must both be positive, that is, allocations
            // were counted and their bytes summed.
            assertTrue(main.getCount() > 0 && main.getValue() > 0);
        } finally {
            StandInAgentFixture.stop(jvm);
        }
    }

    @Test
    void anAnswerThatIsNoAgentsIsRefused() throws Exception {
        // The server accepts one connection, sends a single greeting line and holds the socket
        // open for two seconds, so the client can read the line before the socket closes.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread other = new Thread(() -> {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    out.write("SSH-2.0-OpenSSH\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    Thread.sleep(2000);
                } catch (Exception e) {
                    // test ends
                }
            });
            other.start();
            Connection connection = ConnectionFactory.connect("127.0.0.1", server.getLocalPort(), 5, li -> null,
                    events::add, null, null, true, null);
            connection.connect();
            // The greeting, without its newline, becomes the message of the invalid version event.
            assertEquals("SSH-2.0-OpenSSH", next(UpdateEvent.Type.INVALID_LIBRARY_VERSION_ANSWER).getMessage());
            // The port still counts as bound, since something answered on it.
            assertTrue(connection.isPortBound());
        }
    }

    @Test
    void snapshotFileThatIsNoSnapshotIsInvalid() throws Exception {
        File file = new File(dir, "other.txt");
        // A one-line text file stands for any file that is not a snapshot.
        java.nio.file.Files.write(file.toPath(), List.of("text"));
        assertFalse(new SnapshotConnection(file, events::add).isValid());
    }
}

/*
 * Tests IdeSessionManager against ProfilerSide, which runs as a child JVM launched through a shell
 * script under a temporary root. ideSide builds the java command line from the running JVM's
 * java.home and class path, and every callback of the manager writes into events. The tests poll
 * events with 30-second timeouts, in the order the child sends them. start sends an attach command
 * for session s1 and requires sendCommand to return true. The tests cover the handshake with and
 * without a release file, a graph request answered and followed by a navigation and a shutdown, a
 * request whose connection ends unanswered, and two commands given during one startup.
 */
package com.zendeno.integrations.ide;

import com.zendeno.integrations.commands.AttachProfilingCommand;
import com.zendeno.integrations.commands.DataCommand;
import com.zendeno.integrations.commands.DataRequestCommand;
import com.zendeno.integrations.commands.NavigationCommand;
import com.zendeno.integrations.commands.ThreadStatus;
import com.zendeno.integrations.data.MethodDescriptor;
import com.zendeno.integrations.data.MethodEdge;
import com.zendeno.integrations.data.MethodGraph;
import kotlin.Unit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The IDE's side as a plug-in uses it: IdeSessionManager starts the profiler's executable on a
 * free port, passes the handshake and exchanges commands with it.
 */
class IdeSessionManagerTest {
    /**
     * Holds "connected", "disconnected", "shutdown" and "error" strings plus the commands the
     * manager's command handler receives; add throws IllegalStateException once all 20 places are
     * taken.
     */
    private final BlockingQueue<Object> events = new ArrayBlockingQueue<>(20);

    private IdeSessionManager ideSide(Path root, boolean release) throws Exception {
        // Single quotes keep each path one shell word in the script, even if it contains spaces.
        return ProfilerSide.ideSide(root, release, "'" + System.getProperty("java.home")
                + "/bin/java' -cp '" + System.getProperty("java.class.path") + "' " + ProfilerSide.class.getName(), events);
    }

    private IdeSessionManager start(Path root, boolean release) throws Exception {
        IdeSessionManager manager = ideSide(root, release);
        assertTrue(manager.sendCommand(new AttachProfilingCommand("s1", "attach", false, 1)));
        return manager;
    }

    @Test
    void profilerWithoutReleaseFileIsOfferedTheFirstProtocolVersion(@TempDir Path root) throws Exception {
        // Without a release file the helper reports isPreJava9, and the connection still completes
        // for s1.
        assertTrue(start(root, false).getHelper().isPreJava9());
        assertEquals("connected s1", events.poll(30, TimeUnit.SECONDS));
    }

    @Test
    void graphRequestIsAnsweredAndNavigationComesBack(@TempDir Path root) throws Exception {
        IdeSessionManager manager = start(root, true);
        assertFalse(manager.getHelper().isPreJava9());
        assertEquals("connected s1", events.poll(30, TimeUnit.SECONDS));
        AtomicReference<DataCommand<?>> answer = new AtomicReference<>();
        DataRequestCommand request = new DataRequestCommand.CpuGraphRequestCommand("s1", ThreadStatus.ALL);
        // answer is read right after this returns, so the assertions depend on the callback having
        // run before sendDataRequestAndWait returns.
        assertTrue(manager.sendDataRequestAndWait(request, response -> {
            answer.set(response);
            return Unit.INSTANCE;
        }));
        assertEquals(request.getRequestId(), answer.get().getRequestId());
        // the graph CallGraphBuilder made of the profiler's call tree: run -> work, work -> work
        MethodGraph<?> graph = (MethodGraph<?>)answer.get().getData();
        // Two nodes, run and work; the recursive work -> work call adds an edge but no third node.
        assertEquals(2, graph.getNodes().size());
        MethodEdge<?> call = graph.getEdges().stream()
                .filter(e -> ((MethodDescriptor)e.getParent().getMethod()).getMethodName().equals("run")).findFirst().get();
        // In ProfilerSide's tree work was given value 8 and count 2 under run, which gives this
        // edge's 2 and 8.
        assertEquals(2, call.getCount());
        assertEquals(8, call.getValue());
        MethodDescriptor caller = (MethodDescriptor)call.getParent().getMethod();
        MethodDescriptor callee = (MethodDescriptor)call.getChild().getMethod();
        assertEquals("work", callee.getMethodName());
        // the profiler's method infos arrive as descriptors; their class went once in full, then by its id
        assertEquals("a.B", caller.getClassDescriptor().getClassName());
        // Same instance, not only equal: both descriptors resolve to one class descriptor object.
        assertSame(caller.getClassDescriptor(), callee.getClassDescriptor());

        // The IDE cannot locate the class: its error message goes back and the profiler shuts down
        NavigationCommand navigation = (NavigationCommand)events.poll(30, TimeUnit.SECONDS);
        assertEquals("B", navigation.getClassName());
        assertEquals("shutdown", events.poll(30, TimeUnit.SECONDS));
    }

    @Test
    void requestWhoseConnectionEndsUnansweredIsReleased(@TempDir Path root) throws Exception {
        IdeSessionManager manager = start(root, true);
        assertEquals("connected s1", events.poll(30, TimeUnit.SECONDS));
        AtomicReference<DataCommand<?>> answer = new AtomicReference<>();
        // ProfilerSide returns and closes its socket on a request for session "gone"; the wait
        // must still come back true within 60 seconds, with the callback never called.
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(60), () -> manager.sendDataRequestAndWait(
                new DataRequestCommand.CpuGraphRequestCommand("gone", ThreadStatus.ALL), response -> {
                    answer.set(response);
                    return Unit.INSTANCE;
                })));
        assertNull(answer.get());
    }

    @Test
    void commandGivenWhileTheProfilerStartsGoesToTheSameProfiler(@TempDir Path root) throws Exception {
        // Only ideSide here, so the script can be changed before anything launches it.
        IdeSessionManager manager = ideSide(root, true);
        // the profiler's executable notes each start and waits for the file "go" before it connects
        Path script = root.resolve("bin/zendeno.sh");
        // Prepends to the existing script, which still ends with its exec line; the test reads
        // both starts and go under root/bin.
        Files.writeString(script, "echo started >> starts\nwhile [ ! -e go ]; do sleep 0.1; done\n" + Files.readString(script));
        assertTrue(manager.sendCommand(new AttachProfilingCommand("s1", "attach", false, 1)));
        assertTrue(manager.sendCommand(new AttachProfilingCommand("s2", "attach", false, 2)));
        // Created only after both commands were sent, so the second command arrives while the
        // first launch is still waiting.
        Files.createFile(root.resolve("bin/go"));
        assertEquals("connected s1", events.poll(30, TimeUnit.SECONDS));
        assertEquals("connected s2", events.poll(30, TimeUnit.SECONDS));
        // A single "started" line shows that one launch served both s1 and s2.
        assertEquals(List.of("started"), Files.readAllLines(root.resolve("bin/starts")));
    }
}

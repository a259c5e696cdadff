package com.zendeno.frontend;

import com.zendeno.common.Platform;
import com.zendeno.integrations.commands.AttachProfilingCommand;
import com.zendeno.integrations.commands.DataCommand;
import com.zendeno.integrations.commands.DataRequestCommand;
import com.zendeno.integrations.commands.ThreadStatus;
import com.zendeno.integrations.commands.SetRecordingCommand;
import com.zendeno.integrations.data.MethodDescriptor;
import com.zendeno.integrations.data.MethodGraph;
import com.zendeno.standin.StandInAgentFixture;
import com.zendeno.integrations.ide.IdeSessionManager;
import com.zendeno.integrations.ide.ProfilerSide;
import kotlin.Unit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The profiler's side of the IDE link: IdeSessionManager starts the profiler's window with -ide,
 * whose IdeCommunicator passes the handshake, takes the session the IDE asks for, answers its
 * graph request and tells it the session's status, also when the attach fails.
 */
class IdeLinkTest {
    private final BlockingQueue<Object> events = new ArrayBlockingQueue<>(20);

    /** The IDE's side, whose profiler is this window, installed in root with the agent stand-in. */
    private IdeSessionManager ideSide(Path root) throws Exception {
        StandInAgentFixture.build(new File(root.toFile(), "dist/bin/" + Platform.getPlatformDirName(false)));
        return ProfilerSide.ideSide(root, true, "'" + System.getProperty("java.home") + "/bin/java' "
                + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                        .filter(a -> a.startsWith("--add-exports")).toList())
                + " -Dzendeno.baseDir=" + root + " -Dzendeno.config=" + root.resolve("config.xml")
                + " -cp '" + System.getProperty("java.class.path") + "' " + FrontendApplication.class.getName()
                + " -log=" + root.resolve("profiler.log"), events);
    }

    @Test
    void ideStartsProfilerWhichTakesTheSessionAndReportsIt(@TempDir Path root) throws Exception {
        IdeSessionManager manager = ideSide(root);
        Process jvm = StandInAgentFixture.startJvm();
        try {
            StandInAgentFixture.jvm(jvm);
            assertTrue(manager.sendCommand(new AttachProfilingCommand("s1", "attach", false, (int)jvm.pid())));
            assertEquals("connected s1", events.poll(60, TimeUnit.SECONDS));
            // the profiler loads the agent into the JVM it was told, then connects to it
            for (int i = 0; !StandInAgentFixture.jvm(jvm).isProfiled(); i++) {
                assertTrue(i < 300, "JVM not profiled");
                Thread.sleep(100);
            }
            // GraphRequestDispatcher asks the agent for the CPU tree, and CallGraphBuilder's graph
            // comes back; an error answer comes while the connection is still being made
            AtomicReference<DataCommand<?>> answer = new AtomicReference<>();
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
                do {
                    Thread.sleep(300);
                    DataRequestCommand request = new DataRequestCommand.CpuGraphRequestCommand("s1", ThreadStatus.ALL);
                    manager.sendDataRequestAndWait(request, response -> {
                        answer.set(response);
                        return Unit.INSTANCE;
                    });
                    assertEquals(request.getRequestId(), answer.get().getRequestId());
                } while (answer.get() instanceof DataCommand.ErrorDataCommand);
            });
            assertInstanceOf(MethodGraph.class, answer.get().getData());
            // the IDE switches CPU recording on: the graph then holds the profiled JVM's methods
            manager.sendCommandQuietly(new SetRecordingCommand("s1", true));
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
                do {
                    Thread.sleep(500);
                    manager.sendDataRequestAndWait(new DataRequestCommand.CpuGraphRequestCommand("s1", ThreadStatus.ALL), response -> {
                        answer.set(response);
                        return Unit.INSTANCE;
                    });
                } while (((MethodGraph<?>)answer.get().getData()).getNodes().stream()
                        .noneMatch(node -> ((MethodDescriptor)node.getMethod()).getMethodName().equals("busy")));
            });
            // the window has told the IDE that the attach is made (once the agent's load info was
            // taken), and tells it the session's end when the profiled JVM exits
            assertEquals("connected s1", events.poll(60, TimeUnit.SECONDS));
            StandInAgentFixture.stop(jvm);
            assertEquals("disconnected s1", events.poll(60, TimeUnit.SECONDS));
        } finally {
            StandInAgentFixture.stop(jvm);
            // the profiler's window, which the IDE started
            ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        }
    }

    @Test
    void attachOfAPidThatNoJvmHasFailsAndEndsTheSession(@TempDir Path root) throws Exception {
        IdeSessionManager manager = ideSide(root);
        try {
            assertTrue(manager.sendCommand(new AttachProfilingCommand("s2", "attach", false, Integer.MAX_VALUE)));
            assertEquals("connected s2", events.poll(60, TimeUnit.SECONDS));
            assertEquals("error: There was an error while attaching to the selected JVM: no JVM has the process id "
                    + Integer.MAX_VALUE + ".", events.poll(60, TimeUnit.SECONDS));
            assertEquals("disconnected s2", events.poll(60, TimeUnit.SECONDS));
            // a request for the ended session is answered
            AtomicReference<DataCommand<?>> answer = new AtomicReference<>();
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> manager.sendDataRequestAndWait(
                    new DataRequestCommand.CpuGraphRequestCommand("s2", ThreadStatus.ALL), response -> {
                        answer.set(response);
                        return Unit.INSTANCE;
                    }));
            assertInstanceOf(DataCommand.ErrorDataCommand.class, answer.get());
        } finally {
            ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        }
    }
}

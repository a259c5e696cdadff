package com.zendeno.integrations.ide;

import com.zendeno.core.analysis.filter.CoreThreadStatus;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.ClassKind;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.core.command.tree.CpuTreeRequest;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.callgraph.CallGraphBuilder;
import com.zendeno.frontend.descriptor.kryo.convert.DescriptorSerializerFactory;
import com.zendeno.frontend.hotspot.RemoveConfig;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.Command;
import com.zendeno.integrations.commands.ConnectedCommand;
import com.zendeno.integrations.commands.DataCommand;
import com.zendeno.integrations.commands.DataRequestCommand;
import com.zendeno.integrations.commands.GraphConfiguration;
import com.zendeno.integrations.commands.NavigationCommand;
import com.zendeno.integrations.commands.PidCommand;
import com.zendeno.integrations.commands.ShowErrorCommand;
import com.zendeno.integrations.commands.ShutdownCommand;
import com.zendeno.integrations.commands.ThreadStatus;
import com.zendeno.integrations.data.MethodGraph;
import com.zendeno.integrations.util.ProcessId;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import kotlin.Unit;

/**
 * Test helper started by IdeSessionManager in place of the profiler's window: it takes the
 * profiler's arguments (-ide port maxVersion minVersion), connects back with the profiler's own
 * serializer set, answers a profiling command and a graph request (built by CallGraphBuilder from
 * a call tree), asks for a navigation and shuts down after the IDE's error message. A request for
 * the session "gone" ends the connection unanswered.
 */
public class ProfilerSide {
    /**
     * The IDE's side as a plug-in makes it: an IdeSessionManager whose profiler executable,
     * root/bin/zendeno.sh, runs the java command line; what it hears goes into events.
     *
     * @param release whether the profiler's root has a release file that names its version
     */
    public static IdeSessionManager ideSide(Path root, boolean release, String java, BlockingQueue<Object> events)
            throws IOException {
        Path script = Files.createDirectories(root.resolve("bin")).resolve("zendeno.sh");
        Files.writeString(script, "exec " + java + " \"$@\"\n");
        if (release) {
            Files.writeString(root.resolve("release"), "zendenoVersion=\"13.0.1\"\n");
        }
        IdeSessionManager manager = new IdeSessionManager((message, ex) -> events.add("error: " + message),
                command -> {
                    events.add(command);
                    return false;
                }, null, null, null,
                sessionId -> {
                    events.add("connected " + sessionId);
                    return Unit.INSTANCE;
                },
                sessionId -> {
                    events.add("disconnected " + sessionId);
                    return Unit.INSTANCE;
                },
                () -> {
                    events.add("shutdown");
                    return Unit.INSTANCE;
                });
        manager.setExecutablePath(script.toString());
        return manager;
    }

    public static void main(String[] args) throws Exception {
        ProfilerConnection connection = new ProfilerConnection(DescriptorSerializerFactory.createConfig(),
                Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        try (Socket socket = new Socket(InetAddress.getByName(null), Integer.parseInt(args[1]))) {
            connection.initFromZendeNo(socket);
            while (true) {
                Command command = connection.readCommand();
                if (command instanceof AbstractProfilingCommand) {
                    connection.writeCommand(new PidCommand(ProcessId.getCurrentPid()));
                    connection.writeCommand(new ConnectedCommand(command.getSessionId()));
                } else if (command instanceof DataRequestCommand && command.getSessionId().equals("gone")) {
                    return;
                } else if (command instanceof DataRequestCommand) {
                    DataCommand<?> answer = new DataCommand.MethodGraphDataCommand(graph(),
                            new GraphConfiguration.CpuConfiguration(false, ThreadStatus.ALL, null));
                    answer.setSessionId(command.getSessionId());
                    answer.setRequestId(((DataRequestCommand)command).getRequestId());
                    connection.writeCommand(answer);
                    connection.writeCommand(new NavigationCommand("a", "B", 12, true, null, null, null,
                            command.getSessionId(), false));
                } else if (command instanceof ShowErrorCommand) {
                    connection.writeCommand(new ShutdownCommand());
                    return;
                }
            }
        } catch (ConnectionRefusedException e) {
            System.exit(3);
        }
    }

    /**
     * run() calls work() at line 3, twice from the top and once more from within work().
     */
    private static MethodGraph<MethodInfo> graph() {
        ClassInfo cls = new ClassInfo(7, "a.B", 1, "B.java", ClassKind.CLASS, false);
        Map<Long, MethodInfo> methods = Map.of(1L, new MethodInfo(1, cls, "run", "()V", 1),
                2L, new MethodInfo(2, cls, "work", "()V", 1));
        CallNode root = new CallNode(0L, (short)0);
        CallNode run = root.getOrCreateChild(new FrameKey(1L, (short)0));
        run.addValueAndCount(10, 1);
        CallNode work = run.getOrCreateChild(new FrameKey(2L, (short)3));
        work.addValueAndCount(8, 2);
        work.getOrCreateChild(new FrameKey(2L, (short)5)).addValueAndCount(3, 1);
        return CallGraphBuilder.build(false, false, methods, true, null, new RemoveConfig(),
                new CpuTreeRequest(null, GroupingMode.METHOD, CoreThreadStatus.ALL, null), root).getMethodGraph();
    }
}

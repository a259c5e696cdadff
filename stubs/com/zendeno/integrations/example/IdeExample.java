package com.zendeno.integrations.example;

import com.zendeno.integrations.commands.AttachProfilingCommand;
import com.zendeno.integrations.commands.DataCommand;
import com.zendeno.integrations.commands.DataRequestCommand;
import com.zendeno.integrations.commands.ThreadStatus;
import com.zendeno.integrations.data.MethodGraph;
import com.zendeno.integrations.data.MethodNode;
import com.zendeno.integrations.ide.IdeSessionManager;
import kotlin.Unit;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the IDE (no IDE can be had here): does the IDE plug-in's part of the profiler-IDE
 * link and no more. It uses IdeSessionManager as a plug-in would: starts the profiler on a free
 * port, asks it to attach to a running JVM, requests that session's CPU call graph and prints what
 * comes back (the graph, navigation requests, session events).
 *
 * Usage: IdeExample <profiler executable (bin/zendeno.sh)> <pid of the JVM to attach to>
 */
public class IdeExample {
    public static void main(String[] args) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        IdeSessionManager[] manager = new IdeSessionManager[1];
        manager[0] = new IdeSessionManager(
                (message, ex) -> System.out.println("error: " + message + (ex == null ? "" : " (" + ex + ")")),
                command -> {
                    System.out.println("navigate to " + command.getPackageName() + "." + command.getClassName()
                            + ":" + command.getLineNumber());
                    return true;
                }, null,
                sessionId -> System.out.println("cancelled " + sessionId), null,
                sessionId -> {
                    System.out.println("connected " + sessionId);
                    manager[0].sendDataRequest(new DataRequestCommand.CpuGraphRequestCommand(sessionId, ThreadStatus.ALL),
                            IdeExample::printGraph);
                    return Unit.INSTANCE;
                },
                sessionId -> {
                    System.out.println("disconnected " + sessionId);
                    done.countDown();
                    return Unit.INSTANCE;
                },
                () -> {
                    System.out.println("profiler shut down");
                    done.countDown();
                    return Unit.INSTANCE;
                });
        manager[0].setExecutablePath(args[0]);
        if (manager[0].sendCommand(new AttachProfilingCommand("ide-1", "IDE attach", false, Integer.parseInt(args[1])))) {
            done.await(10, TimeUnit.MINUTES);
        }
        System.exit(0);
    }

    private static Unit printGraph(DataCommand<?> response) {
        if (response.getData() instanceof MethodGraph) {
            MethodGraph<?> graph = (MethodGraph<?>)response.getData();
            System.out.println("call graph: " + graph.getNodes().size() + " methods, " + graph.getEdges().size() + " calls");
            for (MethodNode<?> node : graph.getNodes()) {
                System.out.println("  " + node.getMethod() + " total " + node.getValue() + " count " + node.getCount());
            }
        } else {
            System.out.println("no call graph: " + response.getData());
        }
        return Unit.INSTANCE;
    }
}

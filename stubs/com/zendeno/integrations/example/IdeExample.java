package com.zendeno.integrations.example;

import com.zendeno.integrations.commands.AttachProfilingCommand;
import com.zendeno.integrations.commands.DataCommand;
import com.zendeno.integrations.commands.DataRequestCommand;
import com.zendeno.integrations.commands.SetRecordingCommand;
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
 * port, asks it to attach to a running JVM, to record CPU data, requests that session's CPU call
 * graph and prints what comes back (the graph, navigation requests, errors, session events). It
 * waits until the profiler's graph request is no longer answered with an error (the connection to
 * the JVM is made), then switches CPU recording on and asks for the graph two seconds later; it ends
 * when the session does.
 *
 * Usage: IdeExample <profiler executable (target/bvt/bin/zendeno)> <pid of the JVM to attach to>
 */
public class IdeExample {
    public static void main(String[] args) throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        IdeSessionManager manager = new IdeSessionManager(
                (message, ex) -> System.out.println("error: " + message + (ex == null ? "" : " (" + ex + ")")),
                command -> {
                    System.out.println("navigate to " + command.getPackageName() + "." + command.getClassName()
                            + ":" + command.getLineNumber());
                    return true;
                }, null,
                sessionId -> System.out.println("cancelled " + sessionId), null,
                sessionId -> {
                    System.out.println("connected " + sessionId);
                    connected.countDown();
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
        // the profiler starts in its own folder, so the path must not be relative
        manager.setExecutablePath(new java.io.File(args[0]).getAbsolutePath());
        if (manager.sendCommand(new AttachProfilingCommand("ide-1", "IDE attach", false, Integer.parseInt(args[1])))
                && connected.await(1, TimeUnit.MINUTES)) {
            // the profiler answers with an error while its connection to the JVM is still being made
            DataCommand<?>[] answer = new DataCommand<?>[1];
            boolean sent;
            do {
                Thread.sleep(500);
                // a session that has ended (the attach failed) is asked no more
                sent = done.getCount() > 0 && manager.sendDataRequestAndWait(new DataRequestCommand.CpuGraphRequestCommand("ide-1",
                        ThreadStatus.ALL), response -> {
                            answer[0] = response;
                            return Unit.INSTANCE;
                        });
            } while (sent && answer[0] instanceof DataCommand.ErrorDataCommand);
            if (sent) {
                // the session is made: record CPU data for two seconds, then ask for the graph
                manager.sendCommandQuietly(new SetRecordingCommand("ide-1", true));
                Thread.sleep(2000);
                manager.sendDataRequestAndWait(new DataRequestCommand.CpuGraphRequestCommand("ide-1",
                        ThreadStatus.ALL), IdeExample::printGraph);
            }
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

// Stand-in for the profiling agent (the product's native library, which can't be had): runs in
// the profiled JVM, listens on the agent's port and answers the profiler's requests plainly from
// this JVM's own management beans (heap, threads, class histogram, HPROF dumps). It records no
// calls or allocations. Loaded by the native shim agentshim.c (as the code loads its agent), or as
// a Java agent (premain/agentmain) with the same options, e.g. "port=8849".
package com.zendeno.standin;

import com.zendeno.core.comm.impl.AgentProtocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

public class AgentStandIn {
    private static AgentStandIn instance;

    private final ServerSocket serverSocket;
    private volatile Writer client;

    private AgentStandIn(int port) throws IOException {
        serverSocket = new ServerSocket(port);
    }

    public static void premain(String options) throws IOException {
        start(options);
    }

    public static void agentmain(String options) throws IOException {
        start(options);
    }

    /**
     * Starts listening once per JVM.
     *
     * @param options "port=N[,name=value...]"
     */
    public static synchronized void start(String options) throws IOException {
        if (instance != null) {
            return;
        }
        int port = 8849;
        for (String option : (options == null ? "" : options).split(",")) {
            if (option.startsWith("port=")) {
                port = Integer.parseInt(option.substring(5).trim());
            }
        }
        instance = new AgentStandIn(port);
        System.setProperty("zendeno.port", String.valueOf(instance.serverSocket.getLocalPort()));
        Thread thread = new Thread(instance::serve, "zendeno agent stand-in");
        thread.setDaemon(true);
        thread.start();
        Runtime.getRuntime().addShutdownHook(new Thread(instance::exiting));
    }

    private void serve() {
        while (true) {
            try (Socket socket = serverSocket.accept()) {
                Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                client = writer;
                send(AgentProtocol.format(0, "HELLO", "version", AgentProtocol.VERSION, "pid",
                        ProcessHandle.current().pid(), "name", programName(), "java",
                        System.getProperty("java.version")));
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    AgentProtocol.Message message = AgentProtocol.parse(line);
                    if (message == null) {
                        continue;
                    }
                    if (message.kind.equals("BYE")) {
                        break;
                    }
                    send(answer(message));
                    if (message.kind.equals("KILL")) {
                        new Thread(() -> System.exit(0)).start();
                    }
                }
            } catch (IOException e) {
                // the profiler went away: wait for the next one
            } finally {
                client = null;
            }
        }
    }

    private static String programName() {
        String command = System.getProperty("sun.java.command", "");
        String name = command.trim().split(" ")[0];
        return name.isEmpty() ? "JVM " + ProcessHandle.current().pid() : new File(name).getName();
    }

    private synchronized void send(String line) throws IOException {
        Writer writer = client;
        if (writer != null) {
            writer.write(line);
            writer.write('\n');
            writer.flush();
        }
    }

    private void exiting() {
        try {
            send(AgentProtocol.format(0, "EXIT"));
        } catch (IOException e) {
            // nobody to tell
        }
    }

    private String answer(AgentProtocol.Message message) {
        int id = message.id;
        try {
            switch (message.kind) {
                case "SETTINGS":
                    return AgentProtocol.format(0, "SETTINGS", "config", message.get("config", ""), "sessionId",
                            message.get("sessionId", "0"));
                case "HEAP_USAGE":
                case "TELEMETRY_DATA":
                    MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
                    // the runtime's count, since G1's pools can report no use of a young region
                    Runtime runtime = Runtime.getRuntime();
                    return AgentProtocol.format(id, "TELEMETRY", "time", System.currentTimeMillis(), "used",
                            runtime.totalMemory() - runtime.freeMemory(), "committed", heap.getCommitted(), "max", heap.getMax(), "threads",
                            ManagementFactory.getThreadMXBean().getThreadCount(), "classes",
                            ManagementFactory.getClassLoadingMXBean().getLoadedClassCount());
                case "THREAD_DESCRIPTIONS":
                    List<Object> threads = new ArrayList<>();
                    for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
                        threads.add("t");
                        threads.add(info.getThreadId() + "," + info.getThreadState() + "," + info.getThreadName());
                    }
                    return AgentProtocol.format(id, "THREADS", threads.toArray());
                case "GET_CLASSES":
                case "TOTAL_HEAP_USAGE":
                    return AgentProtocol.format(id, "CLASSES", classHistogram());
                case "INDEPENDENT_CPU_TREE":
                    // no calls are recorded: the tree has its root alone
                    return AgentProtocol.format(id, "CPU_TREE");
                case "RUN_GC":
                    System.gc();
                    return AgentProtocol.format(id, "DONE");
                case "HPROF_DUMP":
                    String path = message.get("path");
                    try {
                        ManagementFactory.getPlatformMXBean(com.sun.management.HotSpotDiagnosticMXBean.class)
                                .dumpHeap(path, true);
                        return AgentProtocol.format(id, "HPROF", "status", "OK", "target", path, "saved", path);
                    } catch (IOException | RuntimeException e) {
                        return AgentProtocol.format(id, "HPROF", "status", "GENERAL", "target", path, "error",
                                e.toString());
                    }
                default:
                    return AgentProtocol.format(id, "DONE");
            }
        } catch (Exception e) {
            return AgentProtocol.format(id, "ERROR", "message", e.toString(), "command", message.kind);
        }
    }

    /**
     * The classes on the heap with their instance counts and sizes, largest first, from the JVM's
     * own class histogram.
     */
    private static Object[] classHistogram() throws Exception {
        String histogram = (String)ManagementFactory.getPlatformMBeanServer().invoke(
                new ObjectName("com.sun.management:type=DiagnosticCommand"), "gcClassHistogram",
                new Object[] {new String[0]}, new String[] {String[].class.getName()});
        List<Object> classes = new ArrayList<>();
        for (String row : histogram.split("\n")) {
            // "   1:          1234         56789  java.lang.String (java.base@17)"
            String[] columns = row.trim().split("\\s+");
            if (columns.length >= 4 && columns[0].endsWith(":") && classes.size() < 400) {
                classes.add("c");
                classes.add(columns[1] + "," + columns[2] + "," + columns[3]);
            }
        }
        return classes.toArray();
    }
}

// Stand-in for the profiling agent (the product's native library, which can't be had): runs in
// the profiled JVM, listens on the agent's port and answers the profiler's requests plainly from
// this JVM's own management beans (heap, threads, class histogram, HPROF dumps), and while CPU
// recording is on it samples the threads' stacks into a call tree, and while allocation recording
// is on it adds the bytes each thread allocated since the last sample to its current stack.
// Loaded by the native shim agentshim.c (as the code loads its agent) with the agent's options,
// e.g. "port=8849".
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

public class AgentStandIn {
    private static AgentStandIn instance;
    /** The thread states of a CPU tree request, by the index of their times in a node. */
    private static final List<String> STATES = Arrays.asList("ALL", "RUNNING", "SLEEPING", "BLOCKING", "NET_IO");
    private static final int SAMPLING_INTERVAL_MS = 5;

    private final ServerSocket serverSocket;
    private volatile Writer client;
    private Thread server;
    private volatile Thread sampler;
    /** The recorded calls of all threads merged; its lock guards the fields below too. */
    private final Node cpuTree = new Node(0);
    private final Map<String, Integer> methodIds = new HashMap<>();
    private final List<String> methodNames = new ArrayList<>();
    private Map<Thread, List<Node>> lastPaths = new HashMap<>();
    /** The recorded allocations: a node's count is its samples with allocations, its time the bytes. */
    private final Node allocTree = new Node(0);
    private Map<Thread, Long> lastAllocated = new HashMap<>();
    private boolean recordCpu;
    private boolean recordAlloc;

    private AgentStandIn(int port) throws IOException {
        serverSocket = new ServerSocket(port);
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
        instance.server = thread;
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
                case "SET_RECORD_CPU":
                case "SET_RECORD_ALLOC":
                    setRecord(message.kind.equals("SET_RECORD_CPU"), Boolean.parseBoolean(message.get("enabled")));
                    return AgentProtocol.format(id, "DONE");
                case "INDEPENDENT_CPU_TREE":
                    return tree(id, "CPU_TREE", cpuTree, Math.max(0, STATES.indexOf(message.get("threadStatus", "ALL"))));
                case "ALLOCATION_UPDATE":
                    return tree(id, "ALLOC_TREE", allocTree, 0);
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
     * Starting clears the recorded calls or allocations, and the sampler runs while either is
     * recorded; stopping keeps them.
     */
    private synchronized void setRecord(boolean cpu, boolean record) {
        synchronized (cpuTree) {
            if (record) {
                (cpu ? cpuTree : allocTree).children.clear();
                (cpu ? lastPaths : lastAllocated).clear();
            }
            if (cpu) {
                recordCpu = record;
            } else {
                recordAlloc = record;
            }
        }
        if (!recordCpu && !recordAlloc) {
            sampler = null;
        } else if (sampler == null) {
            sampler = new Thread(this::sample, "zendeno agent stand-in sampler");
            sampler.setDaemon(true);
            sampler.start();
        }
    }

    /**
     * Adds the stacks of the JVM's threads, but its own, to the call tree every few ms. Each
     * frame gets the time since the last sample in the thread's state, and counts an invocation
     * where the thread's path differs from the last sample's, or where the frame has none yet in
     * that state (a frame entered in one state and sampled on in another). The bytes a thread allocated since
     * the last sample go to each frame of its stack in the allocation tree, as one allocation.
     */
    private void sample() {
        Thread self = Thread.currentThread();
        com.sun.management.ThreadMXBean threads = (com.sun.management.ThreadMXBean)ManagementFactory.getThreadMXBean();
        long last = System.nanoTime();
        while (sampler == self) {
            try {
                Thread.sleep(SAMPLING_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.nanoTime();
            long micros = (now - last) / 1000;
            last = now;
            Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
            synchronized (cpuTree) {
                Map<Thread, List<Node>> paths = new HashMap<>();
                Map<Thread, Long> allocated = new HashMap<>();
                for (Map.Entry<Thread, StackTraceElement[]> entry : stacks.entrySet()) {
                    Thread thread = entry.getKey();
                    StackTraceElement[] stack = entry.getValue();
                    if (thread == self || thread == server || stack.length == 0) {
                        continue;
                    }
                    if (recordAlloc) {
                        long bytes = threads.getThreadAllocatedBytes(thread.getId());
                        allocated.put(thread, bytes);
                        long delta = bytes - lastAllocated.getOrDefault(thread, bytes);
                        Node node = allocTree;
                        for (int i = stack.length - 1; i >= 0 && delta > 0; i--) {
                            node = node.children.computeIfAbsent(methodId(stack[i]), Node::new);
                            node.times[0] += delta;
                            node.counts[0]++;
                        }
                    }
                    if (!recordCpu) {
                        continue;
                    }
                    int state = stateIndex(thread.getState());
                    List<Node> lastPath = lastPaths.getOrDefault(thread, List.of());
                    List<Node> path = new ArrayList<>();
                    Node node = cpuTree;
                    for (int i = stack.length - 1; i >= 0; i--) {
                        node = node.children.computeIfAbsent(methodId(stack[i]), Node::new);
                        int entered = path.size() >= lastPath.size() || lastPath.get(path.size()) != node ? 1 : 0;
                        node.times[0] += micros;
                        node.counts[0] += entered;
                        node.times[state] += micros;
                        node.counts[state] += node.counts[state] == 0 ? 1 : entered;
                        path.add(node);
                    }
                    paths.put(thread, path);
                }
                lastPaths = paths;
                lastAllocated = allocated;
            }
        }
    }

    private static int stateIndex(Thread.State state) {
        switch (state) {
            case BLOCKED:
                return STATES.indexOf("BLOCKING");
            case WAITING:
            case TIMED_WAITING:
                return STATES.indexOf("SLEEPING");
            default:
                return STATES.indexOf("RUNNING");
        }
    }

    private int methodId(StackTraceElement frame) {
        String name = frame.getClassName() + "," + frame.getMethodName();
        Integer id = methodIds.get(name);
        if (id == null) {
            methodNames.add(name);
            id = methodNames.size();
            methodIds.put(name, id);
        }
        return id;
    }

    /**
     * A call tree in the given thread state: each node in depth-first order as
     * "n=depth,method id,invocations,time in us" (allocations and bytes in the allocation tree;
     * depth 1 under the root), and each method once as "m=method id,class name,method name".
     */
    private String tree(int id, String kind, Node root, int state) {
        List<Object> values = new ArrayList<>();
        synchronized (cpuTree) {
            addNodes(values, new HashSet<>(), root, 1, state);
        }
        return AgentProtocol.format(id, kind, values.toArray());
    }

    private void addNodes(List<Object> values, Set<Integer> named, Node parent, int depth, int state) {
        for (Node node : parent.children.values()) {
            if (node.times[state] == 0) {
                continue;
            }
            if (named.add(node.method)) {
                values.addAll(Arrays.asList("m", node.method + "," + methodNames.get(node.method - 1)));
            }
            values.addAll(Arrays.asList("n", depth + "," + node.method + "," + node.counts[state] + ","
                    + node.times[state]));
            addNodes(values, named, node, depth + 1, state);
        }
    }

    /**
     * A method in the recorded call tree, with its time in us and invocations by thread state.
     */
    private static class Node {
        final int method;
        final long[] times = new long[STATES.size()];
        final int[] counts = new int[STATES.size()];
        final Map<Integer, Node> children = new LinkedHashMap<>();

        Node(int method) {
            this.method = method;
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

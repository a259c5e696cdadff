/*
 * A request for session data. Each new request draws a request id from a shared counter, and the
 * answer carries that same id back. The nested subclasses ask for the CPU, allocation or probe
 * call graph, with the thread status, liveness, class name filter or probe name to use.
 */
package com.zendeno.integrations.commands;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request from the IDE for data of a session; the answer is a {@link DataCommand} with the same
 * request id.
 */
public abstract class DataRequestCommand extends Command {
    /**
     * Shared by all request subclasses. getAndIncrement is atomic, so requests built on different
     * threads still get distinct ids, until the int wraps around past its maximum.
     */
    private static final AtomicInteger nextRequestId = new AtomicInteger(1);

    @Serialize
    private int requestId;

    /**
     * Here the id stays 0, a value that the counter does not hand out before it wraps.
     */
    protected DataRequestCommand() {
    }

    protected DataRequestCommand(String sessionId) {
        super(sessionId);
        // Only this constructor draws an id: the first request built gets 1, the next gets 2, and
        // so on.
        this.requestId = nextRequestId.getAndIncrement();
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * The call graph of the recorded CPU data.
     */
    public static class CpuGraphRequestCommand extends DataRequestCommand {
        @Serialize
        private ThreadStatus threadStatus;

        private CpuGraphRequestCommand() {
        }

        public CpuGraphRequestCommand(String sessionId, ThreadStatus threadStatus) {
            super(sessionId);
            this.threadStatus = threadStatus;
        }

        public ThreadStatus getThreadStatus() {
            return threadStatus;
        }
    }

    /**
     * The call graph of the recorded allocations.
     */
    public static class AllocGraphRequestCommand extends DataRequestCommand {
        @Serialize
        private Liveness liveness;
        /**
         * The class filter is a plain string here, while the matching AllocConfiguration holds it
         * inside an AllocSelection.
         */
        @Serialize
        private String nameSelection;

        private AllocGraphRequestCommand() {
        }

        public AllocGraphRequestCommand(String sessionId, Liveness liveness, String nameSelection) {
            super(sessionId);
            this.liveness = liveness;
            this.nameSelection = nameSelection;
        }

        public Liveness getLiveness() {
            return liveness;
        }

        public String getNameSelection() {
            return nameSelection;
        }
    }

    /**
     * The call graph of a probe's payloads.
     */
    public static class ProbeGraphRequestCommand extends DataRequestCommand {
        @Serialize
        private String probeName;
        @Serialize
        private ThreadStatus threadStatus;

        private ProbeGraphRequestCommand() {
        }

        public ProbeGraphRequestCommand(String sessionId, String probeName, ThreadStatus threadStatus) {
            super(sessionId);
            this.probeName = probeName;
            this.threadStatus = threadStatus;
        }

        public String getProbeName() {
            return probeName;
        }

        public ThreadStatus getThreadStatus() {
            return threadStatus;
        }
    }
}

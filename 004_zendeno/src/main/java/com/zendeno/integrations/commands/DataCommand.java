/*
 * The answer to a data request: the session id, the request id that ties it to the request, and a
 * payload of type T. Its nested subclasses carry an error message, a call graph with the
 * configuration it was built with, or the list of the session's probes.
 */
package com.zendeno.integrations.commands;

import com.zendeno.integrations.data.MethodGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * The profiler's answer to a {@link DataRequestCommand}, carrying its request id.
 */
public abstract class DataCommand<T> extends Command {
    @Serialize
    private int requestId;
    @Serialize
    private T data;

    protected DataCommand() {
    }

    protected DataCommand(String sessionId, int requestId, T data) {
        super(sessionId);
        this.requestId = requestId;
        this.data = data;
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * Some constructors below pass a null session id and a request id of 0. Such commands are
     * matched to their request later through this setter and setSessionId.
     */
    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public T getData() {
        return data;
    }

    /**
     * The request failed; the data is the message.
     */
    public static class ErrorDataCommand extends DataCommand<String> {
        private ErrorDataCommand() {
        }

        public ErrorDataCommand(String message) {
            // The session id stays null and the request id stays 0 until they are set.
            this(null, 0, message);
        }

        public ErrorDataCommand(String sessionId, int requestId, String message) {
            super(sessionId, requestId, message);
        }
    }

    /**
     * A call graph and the configuration it was built with.
     */
    public static class MethodGraphDataCommand extends DataCommand<MethodGraph<?>> {
        @Serialize
        private GraphConfiguration configuration;

        private MethodGraphDataCommand() {
        }

        public MethodGraphDataCommand(MethodGraph<?> graph, GraphConfiguration configuration) {
            // Built without a session id or request id; both must be set before the answer can be
            // matched to a request.
            super(null, 0, graph);
            this.configuration = configuration;
        }

        public GraphConfiguration getConfiguration() {
            return configuration;
        }
    }

    /**
     * The session's payload probes.
     */
    public static class ProbeNameDataCommand extends DataCommand<ArrayList<ProbeDescriptor>> {
        private ProbeNameDataCommand() {
        }

        public ProbeNameDataCommand(String sessionId, List<ProbeDescriptor> probes) {
            // The probes are copied into a new ArrayList, which matches the declared payload type.
            // Later changes to the caller's list do not affect the command.
            super(sessionId, 0, new ArrayList<>(probes));
        }
    }
}

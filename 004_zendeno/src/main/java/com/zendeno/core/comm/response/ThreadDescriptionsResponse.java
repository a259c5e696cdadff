/*
 * Wraps a list of thread descriptions, each a name and a state kept as plain strings. The list is
 * stored and returned as is, so it is shared with the caller that built the response.
 */
package com.zendeno.core.comm.response;

import java.io.Serializable;
import java.util.List;

/**
 * The live threads of the profiled JVM.
 */
public class ThreadDescriptionsResponse extends DataResponse {
    private final List<ThreadDescription> threads;

    public ThreadDescriptionsResponse(List<ThreadDescription> threads) {
        this.threads = threads;
    }

    public List<ThreadDescription> getThreads() {
        return threads;
    }

    public static class ThreadDescription implements Serializable {
        private final String name;
        /**
         * The state is free text rather than an enum, so any string the sender puts in is kept.
         */
        private final String state;

        public ThreadDescription(String name, String state) {
            this.name = name;
            this.state = state;
        }

        public String getName() {
            return name;
        }

        public String getState() {
            return state;
        }
    }
}

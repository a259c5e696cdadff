package com.zendeno.core.comm.response;

import com.zendeno.core.model.RequestKind;

/**
 * The commands a connection has sent and that wait for their answer.
 */
public class CommandQueue {
    private CommandQueue() {
    }

    public static class Entry {
        private final int requestId;
        private final RequestKind kind;

        public Entry(int requestId, RequestKind kind) {
            this.requestId = requestId;
            this.kind = kind;
        }

        public int getRequestId() {
            return requestId;
        }

        public RequestKind getKind() {
            return kind;
        }
    }
}

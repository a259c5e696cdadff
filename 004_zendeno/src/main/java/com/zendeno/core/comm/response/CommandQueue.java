package com.zendeno.core.comm.response;

import com.zendeno.core.model.RequestKind;

/**
 * The commands a connection has sent and that wait for their answer.
 */
public class CommandQueue {
    private CommandQueue() {
    }

    public static class Entry {
        private final RequestKind kind;

        public Entry(RequestKind kind) {
            this.kind = kind;
        }

        public RequestKind getKind() {
            return kind;
        }
    }
}

/*
 * Describes one report that a connection hands to its listeners. Each report has a type from a
 * fixed set, and each type is marked final or not. It may also carry a message, a response,
 * progress details, a percentage and a request id. The two short constructors fill the unused
 * fields with null or zero. The constructor that takes a response also takes the request id from
 * that response.
 */
package com.zendeno.core.comm.event;

import com.zendeno.core.comm.response.DataResponse;

import java.util.EventObject;

/**
 * A report of a connection: a state change, a response, or the progress of a request.
 */
public class UpdateEvent extends EventObject {
    /**
     * COMMAND_PROCESSED and the types from CONNECTION_LOST to UNRECOVERABLE_ERROR are final. The
     * others, including DATA_AVAILABLE, PROGRESS_INFO and BACKGROUND_ERROR, are not.
     */
    public enum Type {
        CONNECTION_ESTABLISHED(false), PARAMETERS_SET(false), RETRANSFORMATION_INCOMPLETE(false),
        DATA_AVAILABLE(false), COMMAND_PROCESSED(true), PROGRESS_INFO(false), BACKGROUND_ERROR(false),
        CONNECTION_LOST(true), TIMED_OUT(true), UNKNOWN_HOST(true), SSH_ERROR(true), SSH_CANCEL(true),
        NO_VALID_PORT(true), WRONG_LIBRARY_VERSION(true), INVALID_LIBRARY_VERSION_ANSWER(true),
        UNRECOVERABLE_ERROR(true);

        private final boolean isFinal;

        Type(boolean isFinal) {
            this.isFinal = isFinal;
        }

        /**
         * @return whether no more responses follow for a request after an event of this type
         */
        public boolean isFinal() {
            return isFinal;
        }
    }

    private final Type type;
    private final String message;
    private final DataResponse response;
    private final ProgressDetails progressDetails;
    private final int percentage;
    /**
     * Zero when the event belongs to no request, as with events built from a message alone.
     */
    private final int requestId;

    public UpdateEvent(Object source, Type type, String message) {
        this(source, type, message, null, null, 0, 0);
    }

    public UpdateEvent(Object source, Type type, DataResponse response) {
        // A null response gives request id 0, the same as an event built from a message.
        this(source, type, null, response, null, 0, response == null ? 0 : response.getRequestId());
    }

    public UpdateEvent(Object source, Type type, String message, DataResponse response,
            ProgressDetails progressDetails, int percentage, int requestId) {
        super(source);
        this.type = type;
        this.message = message;
        this.response = response;
        this.progressDetails = progressDetails;
        this.percentage = percentage;
        this.requestId = requestId;
    }

    public Type getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public DataResponse getResponse() {
        return response;
    }

    public ProgressDetails getProgressDetails() {
        return progressDetails;
    }

    public int getPercentage() {
        return percentage;
    }

    public int getRequestId() {
        return requestId;
    }
}

package com.zendeno.core.comm.response;

/**
 * The value of a string object of the profiled JVM.
 */
public class StringDataResponse extends DataResponse {
    private final String string;

    public StringDataResponse(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }
}

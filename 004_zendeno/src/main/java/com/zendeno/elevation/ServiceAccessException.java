package com.zendeno.elevation;

/**
 * The elevated helper service could not be reached or refused access.
 */
public class ServiceAccessException extends Exception {

    public ServiceAccessException(String message) {
        super(message);
    }
}

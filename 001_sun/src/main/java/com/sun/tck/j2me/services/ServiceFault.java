package com.sun.tck.j2me.services;

/**
 * Thrown when a service cannot start or stop.
 */
public class ServiceFault extends Exception {
    public ServiceFault(String msg) {
        super(msg);
    }
}

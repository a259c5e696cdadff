package com.install4j.api.context;

/**
 * Stand-in for the installer runtime's progress receiver (not available here): takes the
 * progress of a running action; subclasses show it.
 */
public class DefaultUnattendedProgressInterface {
    public void setPercentCompleted(int percentCompleted) {
    }
}

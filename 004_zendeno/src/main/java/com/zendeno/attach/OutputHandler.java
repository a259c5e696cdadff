package com.zendeno.attach;

/**
 * Processes output line by line.
 */
public interface OutputHandler {

    /**
     * Handles the next line of output.
     *
     * @param line the next line of output.
     */
    void handle(String line);

}

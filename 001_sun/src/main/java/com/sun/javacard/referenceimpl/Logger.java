package com.sun.javacard.referenceimpl;

import com.sun.javacard.cjck.I18n;

import java.io.PrintWriter;

/**
 * An utility class to log info and err messages.
 */
public class Logger {
    
    /** Debug level trace. */
    public static final int DEBUG_TRACE = 0;
    
    /** Debug level Debug. */
    public static final int DEBUG       = 1;
    
    /** Debug level Message.*/
    public static final int MESSAGE     = 2;

    /** Debug level error.*/
    public static final int ERROR       = 3;
    
    /** PrintWriter to send log messages out. */
    private PrintWriter out, err;
    
    /** Debug Level. */
    private int debug_level;
    
    /** 
     * Creates a new instance of logger. 
     * @param level log level
     * @param out the out print writer
     * @param err the error print writer
     * @throws IllegalArgumentException if out or err are null.
     */
    public Logger(int level, PrintWriter out, PrintWriter err) {
        if (out == null  || err == null) {
            throw new IllegalArgumentException(I18n.getString("null.printwriter"));
        }
        this.out = out;
        this.err = err;
        debug_level = level;
    }
    
    /**
     * Creates a new instance of logger. 
     * @param level log level
     * @param out the print writer
     * @throws IllegalArgumentException if out is null
     */
    public Logger(int level, PrintWriter out) {
        if (out == null) {
            throw new IllegalArgumentException(I18n.getString("null.printwriter"));
        }
        this.out = out;
        // Errors and messages go to the same writer.
        this.err = out;
        debug_level = level;        
    }

    void logInternal(String msg, int debug_level, PrintWriter log) {
        // A message is printed when its level is at or above the configured level. DEBUG_TRACE (0)
        // prints everything and ERROR (3) prints only errors.
        if (debug_level >= this.debug_level) {
            long currentTime = System.currentTimeMillis();
            // The timestamp is raw epoch milliseconds.
            long logTime = currentTime;
            log.println(I18n.getString("log.time", Long.toString(logTime), msg));
        }
    }
    
    /**
     * Logs the message with the debug level.
     * @param msg is the message
     * @param debug_level is the log level.
     */
    public void log(String msg, int debug_level) {
        logInternal(msg, debug_level, out);
    }

    /**
     * error messages are sent to err stream.
     */
    public void err(String msg, int debug_level) {
        // Uses the same threshold as log, only with a different writer.
        logInternal(msg, debug_level, err);
    }
    
    /**
     * Sets the new debug level.
     */
    public void setDebugLevel(int level) {
        int oldLevel = debug_level;
        debug_level = level;
        // Logged after the change at DEBUG, so it appears only if the new level is DEBUG or
        // DEBUG_TRACE.
        log(I18n.getString("change.debug.level", new Integer(oldLevel), new Integer(level)), DEBUG);
    }
    
    /**
     * Returns the current logging level.
     */
    public int getLevel() {
        return debug_level;
    }
    
    /**
     * checks if the debug is enabled.
     */
    public boolean isDebugEnabled() {
        // Lower levels are more verbose, so DEBUG_TRACE also counts as debug-enabled.
        return debug_level <= DEBUG;
    }
    
    /**
     * checks if the trace is enabled.
     */
    public boolean isTraceEnabled() {
        return debug_level == DEBUG_TRACE;
    }

    /**
     * checks if the message level is enabled.
     */
    public boolean isMessageEnabled() {
        return debug_level <= MESSAGE;
    }
}

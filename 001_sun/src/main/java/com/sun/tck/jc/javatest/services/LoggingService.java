/*
 * Writes messages framed by ">>>" and "<<<" to a log file in a temporary directory, or to standard
 * output while no directory has been set. Setting the directory first shifts any older log files
 * up by one numbered suffix.
 */
package com.sun.tck.jc.javatest.services;

import com.sun.tck.j2me.J2MEUtils;
import com.sun.tck.j2me.services.LifeCycleAware;
import com.sun.tck.j2me.services.ServiceFault;

import java.io.File;
import java.text.MessageFormat;

/**
 * Provides logging service for all system components.
 *
 */
public class LoggingService implements LifeCycleAware {

    SynchronizedFileAppender appender;

    public void setTmpDir(File tmp) {
        File log = new File(tmp, "log-file");
        move(log, 0);
        appender = SynchronizedFileAppender.getInstance(log);
    }

    private static int backUpCount = 20;

    /**
     * Shift log files, to open new file.
     */
    private static void move(File path, int count) {
        // Recursion first clears room at the higher suffix and then renames. For example, with
        // log-file, .1 and .2 present, .2 becomes .3, then .1 becomes .2, then log-file becomes
        // .1. At suffix 20 the target is deleted instead.
        int toCount = count + 1;
        File toFile = new File(path.getAbsolutePath() + "." + toCount);
        if (toCount >= backUpCount) {
            toFile.delete();
        } else {
            if (toFile.exists()) {
                move(path, toCount);
            }
        }
        File fromFile = count == 0 ? path : new File(path.getAbsolutePath() + "." + count);
        fromFile.renameTo(toFile);
    }

    public void logException(String module, Throwable t) {
        log(module, J2MEUtils.getTrace(t));
    }

    /**
     * Writes a message to the log file, or to standard output if no log file is set.
     */
    public void log(String module, String message, Object... args) {
        String str;
        // Only with arguments is the message run through MessageFormat and prefixed with the
        // module; with none it is written as is, and the module is dropped.
        if (args.length != 0) {
            StringBuffer buff = new StringBuffer(">>> ");
            buff.append(module).append(":");
            new MessageFormat(message).
                    format((Object[]) args, buff, null);
            buff.append("<<<\n");
            str = buff.toString();
        } else {
            str = ">>> " + message + "<<<\n";
        }

        if (appender == null) {
            System.out.print(str); //NO_TRANS:
        } else {
            appender.append(str);
        }
    }

    public void start() throws ServiceFault {
        // do nothing
    }

    public void stop() throws ServiceFault {
        // do nothing
    }
}

/*
 * Base for run modes. The init method stores the log, the reference writer and the card service
 * that subclasses use in run, so init must be called before run.
 */
package com.sun.javacard.cjck.invoke;

import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javatest.Status;

import java.io.PrintWriter;

public abstract class RunMode
{
    protected PrintWriter logWriter;
    protected PrintWriter refWriter;
    protected CJCKCardService cardService;

    public void init(PrintWriter log, PrintWriter ref, CJCKCardService cardService)
    {
        this.logWriter = log;
        this.refWriter = ref;
        this.cardService = cardService;
    }

    public abstract Status run(CardProxyArguments args, ConfigFileReader configFile)
            throws CardProxyException;

    public abstract String getName();

    protected void log(Object o)
    {
        if (logWriter != null)
        {
            logWriter.println(o);
        }
    }

    /**
     * Reference messages are also written to the log; a null writer is skipped.
     */
    protected void ref(Object o)
    {
        log(o);
        if (refWriter != null)
        {
            refWriter.println(o);
        }
    }
}

/*
 * Defines a test script that runs against a card service, writes to a log and a reference writer,
 * accepts arguments and excluded entries, and reports its name.
 */
package com.sun.javacard.cjck.invoke;

import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javatest.Status;

import java.io.PrintWriter;

public interface JavaCardScript
{
    public Status run(CJCKCardService cardService, PrintWriter log, PrintWriter ref)
            throws CardProxyException;

    public void setArguments(String[] args);

    public void setExcludeEntries(String[] excludeEntries);

    public String getName();
}

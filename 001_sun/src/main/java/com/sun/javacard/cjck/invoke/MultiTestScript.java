/*
 * Extends a script with numbered test cases that a runner executes one at a time, each giving its
 * own status.
 */
package com.sun.javacard.cjck.invoke;

import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javatest.Status;

import java.io.PrintWriter;

public interface MultiTestScript extends JavaCardScript
{
    public int getTestCaseCount();

    public Status runTestCase(int caseNum, CJCKCardService cardService, PrintWriter log, PrintWriter ref) throws CardProxyException;

}

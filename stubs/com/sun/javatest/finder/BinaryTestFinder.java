/*
 * Stand-in for the test harness (not available here): the finder of a suite's compiled test
 * description file (testsuite.jtd). That file is in the harness maker's own format, which this
 * stand-in does not read: it refuses, so that a suite uses its HTML test descriptions.
 */
package com.sun.javatest.finder;

import com.sun.javatest.TestDescription;
import com.sun.javatest.TestFinder;

import java.util.List;

public class BinaryTestFinder extends TestFinder {
    protected void decodeArgs(String[] args) throws Fault {
        throw new Fault("compiled test description files are not read by this harness stand-in;"
                + " remove " + (args.length > 1 ? args[1] : "testsuite.jtd") + " to use the HTML test descriptions");
    }

    public List<TestDescription> findTests() throws Fault {
        throw new Fault("no compiled test descriptions");
    }
}

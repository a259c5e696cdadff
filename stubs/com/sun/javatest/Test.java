/*
 * Stand-in for the test harness (not available here): a test run with arguments and two output streams.
 */
package com.sun.javatest;

import java.io.PrintWriter;

public interface Test {
    Status run(String[] args, PrintWriter log, PrintWriter ref);
}

/*
 * Stand-in for the test harness (not available here): the older test interface.
 */
package javasoft.sqe.javatest;

import java.io.PrintWriter;

public interface Test {
    Status run(String[] args, PrintWriter log, PrintWriter ref);
}

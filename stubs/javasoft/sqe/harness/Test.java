/*
 * Stand-in for the test harness (not available here): the oldest test interface, on print streams.
 */
package javasoft.sqe.harness;

import java.io.PrintStream;

public interface Test {
    Status run(String[] args, PrintStream log, PrintStream ref);
}

/*
 * Stand-in for the test harness (not available here): the settings of a test run, handed to the
 * harness' observers when a run starts. No observer here reads them.
 */
package com.sun.javatest;

public interface Parameters {
}

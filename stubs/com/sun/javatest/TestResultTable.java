/*
 * Stand-in for the test harness (not available here): the results of a run, kept in its work
 * directory.
 */
package com.sun.javatest;

public class TestResultTable {
    private final WorkDirectory workDir;

    public TestResultTable(WorkDirectory workDir) {
        this.workDir = workDir;
    }

    public WorkDirectory getWorkDirectory() {
        return workDir;
    }
}

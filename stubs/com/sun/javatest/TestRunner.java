/*
 * Stand-in for the test harness (not available here): runs the tests that the harness hands it.
 */
package com.sun.javatest;

import com.sun.javatest.util.BackupPolicy;

import java.util.Iterator;

public abstract class TestRunner {
    private Harness harness;
    private TestSuite testSuite;
    private WorkDirectory workDir;
    private TestEnvironment env;
    private final BackupPolicy backupPolicy = new BackupPolicy();

    void init(Harness harness, TestSuite testSuite, WorkDirectory workDir, TestEnvironment env) {
        this.harness = harness;
        this.testSuite = testSuite;
        this.workDir = workDir;
        this.env = env;
    }

    /** Runs the tests; false when the run went wrong as a whole. */
    public abstract boolean runTests(Iterator<TestDescription> tests) throws InterruptedException;

    public TestSuite getTestSuite() {
        return testSuite;
    }

    public WorkDirectory getWorkDirectory() {
        return workDir;
    }

    public TestEnvironment getEnvironment() {
        return env;
    }

    public BackupPolicy getBackupPolicy() {
        return backupPolicy;
    }

    /** How many tests may run at once. */
    public int getConcurrency() {
        return 1;
    }

    protected void notifyStartingTest(TestResult tr) {
        harness.notifyStartingTest(tr);
    }

    protected void notifyFinishedTest(TestResult tr) {
        harness.notifyFinishedTest(tr);
    }
}

/*
 * Stand-in for the test harness (not available here): runs a suite's tests. It starts the suite,
 * lets the suite's finder find the tests and the suite's runner run them, and tells its
 * observers of each step.
 */
package com.sun.javatest;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Harness {
    public interface Observer {
        void startingTestRun(Parameters params);
        void startingTest(TestResult tr);
        void finishedTest(TestResult tr);
        void stoppingTestRun();
        void finishedTesting();
        void finishedTestRun(boolean allOK);
        void error(String msg);
    }

    private final TestSuite testSuite;
    private final TestEnvironment env;
    private final TestResultTable resultTable;
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;

    public Harness(TestSuite testSuite, WorkDirectory workDir, TestEnvironment env) {
        this.testSuite = testSuite;
        this.env = env;
        this.resultTable = new TestResultTable(workDir);
    }

    public TestEnvironment getEnv() {
        return env;
    }

    public TestResultTable getResultTable() {
        return resultTable;
    }

    public void addObserver(Observer o) {
        observers.add(o);
    }

    /** No more tests are started; the running ones end on their own. */
    public void stop() {
        if (!stopped) {
            stopped = true;
            for (Observer o : observers) {
                o.stoppingTestRun();
            }
        }
    }

    /** Runs all tests of the suite; false when the run failed as a whole. */
    public boolean run() throws InterruptedException {
        boolean ok;
        try {
            testSuite.starting(this);
            List<TestDescription> tests = testSuite.getTestFinder().findTests();
            TestRunner runner = testSuite.createTestRunner();
            runner.init(this, testSuite, resultTable.getWorkDirectory(), env);
            for (Observer o : observers) {
                o.startingTestRun(new Parameters() { });
            }
            Iterator<TestDescription> all = tests.iterator();
            ok = runner.runTests(new Iterator<TestDescription>() {
                public boolean hasNext() {
                    return !stopped && all.hasNext();
                }

                public TestDescription next() {
                    return all.next();
                }
            });
        } catch (TestSuite.Fault | TestFinder.Fault e) {
            for (Observer o : observers) {
                o.error(e.getMessage());
            }
            ok = false;
        }
        for (Observer o : observers) {
            o.finishedTesting();
        }
        for (Observer o : observers) {
            o.finishedTestRun(ok);
        }
        return ok;
    }

    void notifyStartingTest(TestResult tr) {
        for (Observer o : observers) {
            o.startingTest(tr);
        }
    }

    void notifyFinishedTest(TestResult tr) {
        for (Observer o : observers) {
            o.finishedTest(tr);
        }
    }
}

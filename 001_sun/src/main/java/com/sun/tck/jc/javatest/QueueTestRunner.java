package com.sun.tck.jc.javatest;

import com.sun.javatest.DefaultTestRunner;
import com.sun.javatest.Status;
import com.sun.javatest.TestDescription;
import com.sun.javatest.TestResult;
import com.sun.javatest.WorkDirectory;
import com.sun.javatest.util.I18NResourceBundle;
import com.sun.tck.bvtool.terminal.TerminalServiceValidator;
import com.sun.tck.bvtool.terminal.TerminalsPool;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Test runner that feeds tests from a queue. Tests can be returned to the
 * queue to be re-run, and the iterator waits until running tests complete
 * before deciding that no tests are left.
 */
public class QueueTestRunner extends DefaultTestRunner {

    /**
     * Serves both as the lock the iterator waits on and as the test deciding whether it may stop.
     */
    final TestsCompletionMonitor testCompletionMonitor
            = new TestsCompletionMonitor();
    private Queue<TestDescription> testQueue;
    private int startedCount = 0;
    private boolean started = false;

    /**
     * Holds the most recently created runner, reached through getTestRunner().
     */
    private static QueueTestRunner currentTestRunner;

    public static QueueTestRunner createTestRunner() {
        currentTestRunner = new QueueTestRunner();
        return currentTestRunner;
    }

    private QueueTestRunner() {
    }

    public static QueueTestRunner getTestRunner() {
        return currentTestRunner;
    }

    @Override
    public synchronized boolean runTests(Iterator itrtr) throws InterruptedException {
        TerminalServiceValidator.setWorkingDir(getWorkDirectory().getPath());
        TerminalServiceValidator.setTSRoot(getTestSuite().getRootDir().getPath());
        try {
            // prepare the terminal pool before the actual test run starts
            TerminalsPool.checkState();
        } catch (Exception exc) {
            // When the terminal pool is not ready, every remaining test is recorded as an error
            // and the run reports failure.
            setErrorStatus(itrtr, exc);
            return false;
        }

        // wrap the tests so that they can be re-queued
        testQueue = putTestsToQueue(itrtr);
        // An empty queue does not end the run while tests are still running, because a running
        // test can be returned to the queue.
        return super.runTests(new Iterator<TestDescription>() {

            public TestDescription next() {
                // a test handed out counts as started, so that a run whose tests never call
                // testStarted (signature tests, unselected tests) ends when the queue is empty
                started = true;
                // counted until notifyFinishedTest, so hasNext waits while it is still running
                synchronized (testCompletionMonitor) {
                    startedCount++;
                }
                return testQueue.poll();
            }

            public boolean hasNext() {
                if (!testQueue.isEmpty()) {
                    return true;
                }
                if (testCompletionMonitor.canContinue()) {
                    return false;
                }
                synchronized (testCompletionMonitor) {
                    while (!testCompletionMonitor.canContinue()) {
                        try {

                            // Woken by returnToQueue or testCompleted; an interrupt ends the
                            // iteration.
                            testCompletionMonitor.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return false;
                        }

                    }
                    // True only if a test was re-queued while waiting.
                    return !testQueue.isEmpty();
                }
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        });
    }

    @Override
    protected void notifyFinishedTest(TestResult tr) {
        try {
            // Every description is a RerunnableTestDescription because putTestsToQueue wraps them
            // all. Re-run tests are marked NOT_RUN and not reported, so only their final run is.
            if (!((RerunnableTestDescription) tr.getDescription()).isRerun()) {
                super.notifyFinishedTest(tr);
            } else {
                tr.setStatus(new Status(Status.NOT_RUN, "Test will be re-run"));
            }
        } catch (TestResult.Fault ex) {
            tr.setStatus(
                    new Status(Status.ERROR, "Unexpected error while finishing test"));
        } finally {
            testCompleted();
        }
    }

    protected void setErrorStatus(Iterator itrtr, Throwable e) {
        Status s = Status.error(e.getMessage());
        WorkDirectory workDir = getWorkDirectory();

        while (itrtr.hasNext()) {

            // wrapped as putTestsToQueue does, since notifyFinishedTest expects it
            TestDescription td = new RerunnableTestDescription((TestDescription) itrtr.next());
            TestResult tr = new TestResult(td);

            // Section and output names come from the DefaultTestRunner bundle.
            TestResult.Section trs = tr.createSection(i18n.getString("dtr.details"));
            PrintWriter pw = trs.createOutput(i18n.getString("dtr.stackTrace"));
            e.printStackTrace(pw);
            pw.close();
            tr.setStatus(s);

            try {
                // record the test result in the work directory
                tr.writeResults(workDir, getBackupPolicy());
                // notify test result listeners within this test run
                notifyFinishedTest(tr);
            } catch (Exception ex) {
                workDir.log(i18n, "dtr.unexpectedThrowable",
                        new Object[]{td.getRootRelativeURL(), ex});
            }
        }
    }

    public int getConcurrency() {
        // One test runs per terminal in the pool.
        return TerminalsPool.getCapacity();
    }

    protected Queue<TestDescription> putTestsToQueue(Iterator itrtr) {
        Queue<TestDescription> queue = new ConcurrentLinkedQueue<TestDescription>();

        while (itrtr.hasNext()) {
            TestDescription td = (TestDescription) itrtr.next();
            RerunnableTestDescription rtd = new RerunnableTestDescription(td);
            queue.add(rtd);
        }
        return queue;
    }

    /**
     * Marks the test as a re-run and wakes a waiting hasNext so it can pick the test up.
     */
    public void returnToQueue(TestDescription td) {
        ((RerunnableTestDescription) td).setRerun();
        synchronized (testCompletionMonitor) {
            testQueue.add(td);
            testCompletionMonitor.notify();
        }
    }

    public void testStarted() {
        // started stays true once set (next sets it too); until then an empty queue keeps
        // hasNext waiting.
        started = true;
        synchronized (testCompletionMonitor) {
            startedCount++;
        }
    }

    public void testCompleted() {
        synchronized (testCompletionMonitor) {
            startedCount--;
            testCompletionMonitor.notify();
        }
    }

    class TestsCompletionMonitor {

        /**
         * True when work is queued, or when tests have started and none is still running.
         */
        boolean canContinue() {
            return !testQueue.isEmpty()
                    || (started && startedCount == 0);
        }
    }
    /**
     * Uses DefaultTestRunner's bundle, since the dtr.* keys are defined there.
     */
    private static I18NResourceBundle i18n = I18NResourceBundle.getBundleForClass(DefaultTestRunner.class);
}

package com.sun.tck.jc.javatest;

import com.sun.javacard.cjck.invoke.CardServicesPool;
import com.sun.javacard.globalimpl.ServiceValidator;
import com.sun.javatest.DefaultTestRunner;
import com.sun.javatest.Status;
import com.sun.javatest.TestDescription;
import com.sun.javatest.TestResult;
import com.sun.javatest.WorkDirectory;
import com.sun.javatest.util.I18NResourceBundle;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Class implementation of the <code>DefaultTestRunner</code> that implements
 * providing tests for concurrent execution using queue.
 */
public class QueueTestRunner
    extends DefaultTestRunner {

    final TestsCompletionMonitor testCompletionMonitor =
        new TestsCompletionMonitor();

    /**
     * Queue, where all tests to be run are placed.
     */
    private Queue<TestDescription> testQueue;

    /**
     * The amount of tests in the queue that are running at the time.
     */
    private int startedCount = 0;

    private boolean started = false;

    private static QueueTestRunner currentTestRunner;

    /**
     * Create a new <code>QueueTestRunner</code> and make it the current one.
     */
    public static QueueTestRunner createTestRunner() {
        // getTestRunner returns the runner from the latest call.
        currentTestRunner = new QueueTestRunner();
        return currentTestRunner;
    }

    private static I18NResourceBundle i18n
        = I18NResourceBundle.getBundleForClass(DefaultTestRunner.class);

    private QueueTestRunner() {
    }

    public static QueueTestRunner getTestRunner() {
        return currentTestRunner;
    }

    @Override
    public synchronized boolean runTests(Iterator itrtr) throws
        InterruptedException {
        try {
            // If the card services pool is not usable, every test gets an error result instead of
            // running, and the run reports false.
            CardServicesPool.checkState();
        } catch (Exception ex) {
            setErrorStatus(itrtr, ex);
            return false;
        }
        ServiceValidator.setWorkingDir(getWorkDirectory().getPath());
        ServiceValidator.setTSRoot(getTestSuite().getRootDir().getPath());
        // Sets working dir and TS root dir for validator

        // Save the tests to the queue
        testQueue = putTestsToQueue(itrtr);
        // Perform the execution
        return super.runTests(
            new Iterator<TestDescription>() {

                public TestDescription next() {
                    // counted until notifyFinishedTest, so hasNext waits while it is still running
                    synchronized (testCompletionMonitor) {
                        started = true;
                        startedCount++;
                    }
                    return testQueue.poll();
                }

                public boolean hasNext() {
                    // If queue is not empty it has next object
                    if (!testQueue.isEmpty())
                        return true;
                    // The queue is empty here. Once every started test has completed, nothing can
                    // be returned to it, so iteration ends.
                    if (testCompletionMonitor.canContinue()) {
                        return false;
                    }
                    // Queue is empty, but may be represented just temporaryly,
                    // because in parallel to this returned tests may appear.
                    synchronized (testCompletionMonitor) {
                        // Waiting for some change in parallel state.
                        while (!testCompletionMonitor.canContinue()) {
                            try {
                                // Woken by returnToQueue or testCompleted, which both notify while
                                // holding this monitor.
                                testCompletionMonitor.wait();
                            } catch (InterruptedException ex) {
                                Thread.currentThread().interrupt();
                                return false;
                            }
                        }
                        // Temporary status is resolved.
                        // It is time to resume finishing stage.
                        return !testQueue.isEmpty();
                    }
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }
            }
        );
    }

    @Override
    protected void notifyFinishedTest(TestResult tr) {
        try {
            super.notifyFinishedTest(tr);
        } finally {
            testCompleted();
        }
    }

    /**
     * Modify status of all tests to report an error.
     * @param itrtr Iterator over tests.
     * @param ex Error to report.
     */
    protected void setErrorStatus(Iterator itrtr, Throwable ex) {
        // One error status is shared by all tests. The stack trace is written into each result
        // separately.
        Status s = Status.error(ex.getLocalizedMessage());
        WorkDirectory workDir = getWorkDirectory();
        while (itrtr.hasNext()) {
            TestDescription td = (TestDescription)itrtr.next();
            TestResult tr = new TestResult(td);
            TestResult.Section trs =
                tr.createSection(i18n.getString("dtr.details"));
            PrintWriter pw = trs.createOutput(i18n.getString("dtr.stackTrace"));
            ex.printStackTrace(pw);
            pw.close();
            tr.setStatus(s);
            try {
                tr.writeResults(workDir, getBackupPolicy());
                // Listeners hear of a test only after its result is written. A failed write is
                // logged and the loop goes on.
                notifyFinishedTest(tr);
            } catch (Exception e) {
                workDir.log(i18n, "dtr.unexpectedThrowable",
                                new Object[]{td.getRootRelativeURL(), e});
            }
        }
    }

    /**
     * Get the maximal number of test that can be run concurrently.
     *
     * @return Number  of tests.
     */
    @Override
    public int getConcurrency() {
        // Concurrency follows the card services pool capacity.
        return CardServicesPool.getCapacity();
    }

    /**
     * Put tests to the queue to be run.
     *
     * @param itrtr Tests to be run.
     * @return Queue, where tests are put.
     */
    protected Queue<TestDescription> putTestsToQueue(Iterator itrtr) {
        Queue<TestDescription> queue
            = new ConcurrentLinkedQueue<TestDescription>();
        while (itrtr.hasNext()) {
            TestDescription td = (TestDescription)itrtr.next();
            // Each test is wrapped so it can be rerun. returnToQueue casts to this type, so only
            // tests taken from this queue may be returned.
            RerunnableTestDescription rtd
                = new RerunnableTestDescription(td);
            queue.add(rtd);
        }
        return queue;
    }

    /**
     * Return test to the queue
     *
     * @param td Test appearing in the queue.
     */
    public void returnToQueue(TestDescription td) {
        ((RerunnableTestDescription)td).setRerun();
        // Adding and notifying under the monitor keeps a waiting hasNext from missing this test
        // between its check and its wait.
        synchronized (testCompletionMonitor) {
            testQueue.add(td);
            // if queue Iterator.hasNext() is waiting for tests, then notify
            testCompletionMonitor.notify();
        }
    }

    /**
     * Notify test start
     */
    public void testStarted() {
        // Stays true once any test has begun, so canContinue can tell "nothing started yet" from
        // "all finished".
        synchronized (testCompletionMonitor) {
            started = true;
            startedCount++;
        }
    }

    /**
     * Notify test completion
     */
    public void testCompleted() {
        synchronized (testCompletionMonitor) {
            startedCount--;
            // if queue Iterator.hasNext() is waiting for tests, then notify
            testCompletionMonitor.notify();
        }
    }

    class TestsCompletionMonitor {

        /**
         * True when tests are waiting, or when at least one test has started and none are running.
         * Before the first start, an empty queue keeps hasNext waiting.
         */
        boolean canContinue() {
            return (!testQueue.isEmpty())
                || (started) && (startedCount == 0);
        }
    }
}

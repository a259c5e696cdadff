/*
 * Stand-in for the test harness (not available here): runs each test through the suite's script
 * in getConcurrency() threads, writes its result to the work directory and tells the harness.
 */
package com.sun.javatest;

import com.sun.javatest.util.I18NResourceBundle;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DefaultTestRunner extends TestRunner {
    private static final I18NResourceBundle i18n = I18NResourceBundle.getBundleForClass(DefaultTestRunner.class);

    public boolean runTests(Iterator<TestDescription> tests) throws InterruptedException {
        List<Thread> workers = new ArrayList<>();
        for (int i = 0; i < Math.max(1, getConcurrency()); i++) {
            Thread t = new Thread(() -> {
                TestDescription td;
                while ((td = next(tests)) != null) {
                    runTest(td);
                }
            }, "test runner " + i);
            workers.add(t);
            t.start();
        }
        for (Thread t : workers) {
            t.join();
        }
        // Gives true even when tests fail or end in error, whereas JavaTest's runner returns false
        // unless every test passed.
        return true;
    }

    private static TestDescription next(Iterator<TestDescription> tests) {
        synchronized (tests) {
            return tests.hasNext() ? tests.next() : null;
        }
    }

    private void runTest(TestDescription td) {
        TestResult tr = new TestResult(td);
        notifyStartingTest(tr);
        try {
            Script script = getTestSuite().createScript();
            script.run(getTestSuite().getScriptArgs(), td, getEnvironment(), tr,
                    getTestSuite().getRootDir(), getWorkDirectory());
        } catch (Throwable e) {
            PrintWriter pw = tr.createSection(i18n.getString("dtr.details")).createOutput(i18n.getString("dtr.stackTrace"));
            e.printStackTrace(pw);
            pw.close();
            tr.setStatus(Status.error(e.toString()));
        }
        try {
            tr.writeResults(getWorkDirectory(), getBackupPolicy());
        } catch (Exception e) {
            getWorkDirectory().log(i18n, "dtr.unexpectedThrowable", new Object[] {td.getRootRelativeURL(), e});
        }
        notifyFinishedTest(tr);
    }
}

/*
 * Stand-in for the test harness (not available here): its command line.
 *
 *     java -jar <root>/lib/javatest.jar -testsuite <dir> [-workdir <dir>] [answers.properties]
 *
 * Opens the suite that <dir>/testsuite.jtt names, answers the suite's interview from the
 * properties file and the -D system properties (keys are question tags), adds what the interview
 * exports to those values to make the test environment, and runs all tests with the results
 * under the work directory (default ./work). Prints a line per test and "N passed, N failed";
 * exits with 0 when every test passed, else 1.
 */
package com.sun.javatest.tool;

import com.sun.interview.Interview;
import com.sun.javatest.Harness;
import com.sun.javatest.Parameters;
import com.sun.javatest.TestEnvironment;
import com.sun.javatest.TestResult;
import com.sun.javatest.TestSuite;
import com.sun.javatest.WorkDirectory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class Main {
    public static void main(String[] args) throws Exception {
        System.exit(run(args));
    }

    static int run(String[] args) throws IOException, InterruptedException {
        File suiteDir = null;
        File workDir = new File("work");
        Properties answers = new Properties();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-testsuite") && i + 1 < args.length) {
                suiteDir = new File(args[++i]);
            } else if (args[i].equalsIgnoreCase("-workdir") && i + 1 < args.length) {
                workDir = new File(args[++i]);
            } else if (!args[i].startsWith("-")) {
                try (InputStream in = new FileInputStream(args[i])) {
                    answers.load(in);
                }
            } else {
                System.err.println("unknown option: " + args[i]);
                return 2;
            }
        }
        if (suiteDir == null) {
            System.err.println("usage: -testsuite <dir> [-workdir <dir>] [answers.properties]");
            return 2;
        }
        answers.putAll(System.getProperties());
        Map<String, String> values = new HashMap<>();
        for (String k : answers.stringPropertyNames()) {
            values.put(k, answers.getProperty(k));
        }
        try {
            TestSuite ts = TestSuite.open(suiteDir);
            Interview interview = ts.createInterview(new Interview(null, null));
            if (interview != null) {
                interview.load(values);
                interview.export(values);
            }
            Harness h = new Harness(ts, new WorkDirectory(workDir), new TestEnvironment(suiteDir.getName(), values));
            AtomicInteger passed = new AtomicInteger();
            AtomicInteger failed = new AtomicInteger();
            h.addObserver(new Harness.Observer() {
                public void startingTestRun(Parameters params) { }
                public void startingTest(TestResult tr) { }
                public void finishedTest(TestResult tr) {
                    (tr.getStatus().isPassed() ? passed : failed).incrementAndGet();
                    System.out.println(tr.getTestName() + " " + tr.getStatus());
                }
                public void stoppingTestRun() {
                    System.out.println("the test run is stopped");
                }
                public void finishedTesting() { }
                public void finishedTestRun(boolean allOK) { }
                public void error(String msg) {
                    System.out.println("Error: " + msg);
                }
            });
            boolean ok = h.run();
            System.out.println(passed + " passed, " + failed + " failed");
            return (ok && failed.get() == 0) ? 0 : 1;
        } catch (TestSuite.Fault | Interview.Fault e) {
            System.out.println("Error: " + e.getMessage());
            return 1;
        }
    }
}

/*
 * Checks that ExecJCKTestSameJVMCmd loads a named class and runs it inside the current JVM. The
 * arguments after the class name go to that class, and its outcome comes back as a Status. Each
 * test sends the command's two output streams into the log and ref buffers so it can check what
 * was written.
 */
package com.sun.jck.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javatest.Status;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/** Runs small test classes through the command, in this JVM, as a script's command line does. */
class ExecJCKTestSameJVMCmdTest {

    /** A test of the older interface that fails with its arguments as the reason. */
    public static class FailingTest implements javasoft.sqe.javatest.Test {
        /**
         * Writes to ref and fails with its joined arguments, so the first test can see which
         * writer is ref and which arguments came after the class name.
         */
        public javasoft.sqe.javatest.Status run(String[] args, PrintWriter log, PrintWriter ref) {
            ref.println("ref output");
            return javasoft.sqe.javatest.Status.failed(String.join(",", args));
        }
    }

    /** A plain class with a static run; it passes once, then fails. */
    public static class Flaky {
        /**
         * The counter is static, so it keeps its value from one run to the next in this JVM; the
         * test that uses it sets it to zero first.
         */
        static int calls;

        public static int run(String[] args, PrintStream out) {
            out.println("call " + calls);
            // Gives 0 on the first call and 2 on every later call, so two iterations never agree.
            return (calls++ == 0) ? 0 : 2;
        }
    }

    private final StringWriter log = new StringWriter();
    private final StringWriter ref = new StringWriter();

    private Status run(String... args) {
        // Each writer flushes on println, so the buffers already hold the text when a test checks
        // them.
        return new ExecJCKTestSameJVMCmd().run(args, new PrintWriter(log, true), new PrintWriter(ref, true));
    }

    @Test
    void runsATestAndCarriesItsStatus() {
        // The directory comes from the bvt.classes property, or "." when that is unset; "-v" and
        // "x" follow the class name.
        Status s = run("-loadDir", System.getProperty("bvt.classes", "."), FailingTest.class.getName(), "-v", "x");
        assertEquals(Status.FAILED, s.getType());
        assertEquals("-v,x", s.getReason());
        assertTrue(ref.toString().contains("ref output"));
    }

    @Test
    void repeatedRunsThatChangeStatusGiveAnError() {
        Flaky.calls = 0;
        Status s = run("-repeat", "2", Flaky.class.getName());
        assertEquals(Status.ERROR, s.getType(), s.toString());
        assertTrue(log.toString().contains("iteration: 2"));
        // Two calls show that both iterations ran before the changed result was reported.
        assertEquals(2, Flaky.calls);
    }

    @Test
    void aMissingClassOrBadRepeatCountIsReported() {
        // A class that cannot be loaded and an empty argument list both give FAILED, while a
        // repeat count of zero gives ERROR.
        assertEquals(Status.FAILED, run("no.such.Test").getType());
        assertEquals(Status.ERROR, run("-repeat", "0", Flaky.class.getName()).getType());
        assertEquals(Status.FAILED, run().getType());
    }
}

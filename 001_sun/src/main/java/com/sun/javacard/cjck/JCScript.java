/*
 * Runs one Java Card test, where the ScriptArgs entry of the environment and the test's keywords
 * choose among a signature test, conversion, installation, or conversion followed by installation.
 * Conversion and installation each run a command from the environment, and a command whose first
 * word is the CardTest class runs in this JVM under the queue runner. That runner may put a failed
 * test back on the queue for a rerun. Negative tests and -expectFail invert the meaning of a pass
 * or failure, and resetTimeout and cancelTimeout control the harness alarm for the running test.
 */
package com.sun.javacard.cjck;

import com.sun.javacard.cjck.invoke.CardTest;
import com.sun.javatest.Script;
import com.sun.javatest.Status;
import com.sun.javatest.Test;
import com.sun.javatest.TestDescription;
import com.sun.javatest.TestEnvironment;
import com.sun.javatest.TestResult;
import com.sun.javatest.util.I18NResourceBundle;
import com.sun.javatest.util.StringArray;
import com.sun.jck.lib.Expr;
import com.sun.tck.jc.javatest.QueueTestRunner;
import com.sun.tck.jc.javatest.RerunnableTestDescription;

import java.io.PrintWriter;
import java.util.Set;

/**
 * Script that converts and installs Java Card tests and runs signature tests.
 */
public class JCScript extends Script {

    /**
     * The selection check comes before argument parsing, so an unselected test passes even with
     * bad script args, and a signature test returns before any convert or install step. Example: a
     * negative test run with -convert fails when conversion succeeds, passes when it fails, and is
     * never installed.
     */
    public Status run(String[] arguments, TestDescription td, TestEnvironment env) {
        // Default behavior when no script args are given.
        boolean checkErrors = false;
        boolean expectFail = false;
        boolean convert = false;
        boolean convertIndividually = false;

        // Get script args (if any) from the test environment.
        String[] args = null;
        try {
            args = env.lookup(SCRIPT_ARGS_KEY);
            args = (args == null) ? (new String[0]) : args;
        } catch (TestEnvironment.Fault e) {
            args = new String[0];
            e.printStackTrace();
        }

        // Pass without running if this test has not been selected.
        if (!isSelected(td, env)) {
            return Status.passed(I18n.getString("test.have.not.been.selected"));
        }

        // Process script args. Unrecognized args fail the test.
        // The -convert and -convertOnly args are interpreted identically.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-convert") || arg.equals("-convertOnly")) {
                convert = true;
            } else if (arg.equals("-install")) {
                // Stored in a field rather than a local, so the install step below reads it, and
                // nothing in run resets it.
                install = true;
            } else if (arg.equals("-expectFail")) {
                expectFail = true;
            } else if (arg.equals("-checkErrors")) {
                checkErrors = true;
            } else {
                return Status.failed(I18n.getString("bad.arg.for.script.1", arg));
            }
        }        

        // Find out test description keywords.
        Set keys = td.getKeywordTable();
        // Recomputed on every run from this test's keywords.
        negativeKey = keys.contains("negative");

        // Signature tests are handled before conversion
        if (keys.contains(SIGNATURE_TEST_KEYWORD)) {
            return runSignatureTest(arguments, td, env);
        }

        if (convert) {
           String executeClass = td.getParameter("executeClass");
           String executeArgs = td.getParameter("executeArgs");
           Status retVal = convert(executeClass, executeArgs);

           // If conversion neither passed nor failed, the Status is returned 'as is'.
           // If the test converted successfully, but test is 'negative' we fail the test.
           // If the test was 'negative' and failed to convert we pass the test.
           if ((retVal.isPassed() || retVal.isFailed())) {
                // A negative test ends here whatever the other options are, so it never reaches
                // the install step.
                if (negativeKey) {
                    switch (retVal.getType()) {
                         case Status.PASSED:
                              retVal = Status.failed(I18n.getString("converter.passed.negative.test"));
                              return retVal;
                         case Status.FAILED:
                              retVal = Status.passed(I18n.getString("converter.failed.as.expected"));
                              return retVal;
                    }
                }
                // Without an install or runtime keyword, the conversion result stands alone and
                // -expectFail is not applied.
                if (!hasInstallKeyword(keys)) {
                    return retVal;
                }
                // Without -install, -expectFail expects conversion to fail: a failure passes, or
                // becomes an error under -checkErrors, and a success becomes a failure.
                if (!install) {
                    if (expectFail) {
                        if (retVal.getType() == Status.FAILED) {
                            if (checkErrors) {
                                retVal = error_compFailUnexp.augment(retVal);
                            } else {
                                retVal = pass_compFailExp.augment(retVal);
                            }
                        } else {
                            retVal = fail_compSuccUnexp.augment(retVal);
                        }
                    }
                    return retVal;
                } else if (retVal.getType() == Status.FAILED) {
                    return fail_compFailUnexp.augment(retVal);
                }
           } else {
                return retVal;
           }
        }

        // Reached with -install alone or after a passed conversion; unlike conversion, a missing
        // executeClass is reported as an error before anything runs.
        if (install) {
            String executeClass = td.getParameter("executeClass");
            if (executeClass == null) {
                return error_noExecuteClass;
            }

            String executeArgs = td.getParameter("executeArgs");

            Status retVal = install(executeClass, executeArgs);
            // Under -expectFail, any result other than FAILED, including an error, counts as an
            // unexpected success.
            if (expectFail) {
                if (retVal.getType() == Status.FAILED) {
                    retVal = pass_execFailExp.augment(retVal);
                } else {
                    retVal = fail_execSuccUnexp.augment(retVal);
                }
            }
            return retVal;
        }

        // Reached when neither -convert nor -install was given.
        return error_noActionSpecified;
    }

    /**
     * Runs signature test
     * 
     * @param arguments - command line arguments
     * @param td - test description
     * @param env - test environment
     * 
     * @return the return status of test
     */
    private Status runSignatureTest(String[] arguments, TestDescription td, TestEnvironment env) {
        String name = td.getParameter("executeClass");
        String args = td.getParameter("executeArgs");
        PrintWriter out = null;
        PrintWriter ref = null;
        TestResult.Section section = getTestResult().createSection("execute");

        try {
            // Variables in executeArgs are expanded from the environment before the test receives
            // them.
            String[] list = env.resolve(args);

            section.getMessageWriter().println(I18n.getString("script.command", new Object[]{name, StringArray.join(list)}));

            out = section.createOutput(cmdOut1Name);
            ref = section.createOutput(cmdOut2Name);
            // Loaded by name, so the class must be a Test with a public no-argument constructor;
            // any exception here or from its run becomes an error status recorded in the execute
            // section.
            Test sigTest = (Test) Class.forName(name).newInstance();

            Status retVal = sigTest.run(list, out, ref);

            section.setStatus(retVal);
            return retVal;
        } catch (Exception e) {
            e.printStackTrace(trOut);
            Status retVal = Status.error("Unexpected exception:" + e);
            section.setStatus(retVal);
            return retVal;
        } finally {
            if (out != null) {
                out.close();
            }

            if (ref != null) {
                ref.close();
            }
        }
    }

    private boolean install = false;

    public Status convert(String executeClass, String executeArgs) {
        // Each passes only a command key, and invokeCommand resolves keys through the environment
        // entry "command." plus the key.
        return execute(DEFAULT_CONVERT_COMMAND, executeClass, executeArgs);
    }

    public Status install(String executeClass, String executeArgs) {
        return execute(DEFAULT_INSTALL_COMMAND, executeClass, executeArgs);
    }

    /**
     * Only commands whose first word is the CardTest class name run in this JVM, with the
     * remaining words as arguments; for example {CardTest, -a, b} runs with {-a, b}.
     */
    @Override
    protected Status invokeCommand(String key) {
         Status s = null;

         try {
             String[] command = env.lookup("command." + key);
             if (command.length == 0) {
                  return Status.error(i18n.getString("script.noCommand", new Object[]{env.getName(), key}));
             }
             String className = command[0];
             if (!className.equals(CardTest.class.getName())) {
                  // another command, such as convert mode's CardProxyTest in another JVM, runs as
                  // the harness runs it
                  return super.invokeCommand(key);
             }
             String[] args = new String[command.length - 1];
             System.arraycopy(command, 1, args, 0, args.length);
             TestResult testResult = getTestResult();
             TestResult.Section section = testResult.createSection(key);

             section.getMessageWriter().println(i18n.getString("script.command",
                                                new Object[]{className, StringArray.join(args)}));
             PrintWriter out1 = null;
             PrintWriter out2 = null;
             // testStarted and testCompleted bracket each in-process card run, and the latter sits
             // in a finally so it follows even a thrown exception.
             QueueTestRunner testRunner = QueueTestRunner.getTestRunner();
             testRunner.testStarted();
             try {
                  out1 = section.createOutput(cmdOut1Name);
                  out2 = section.createOutput(cmdOut2Name);

                  // The cast requires the harness to supply RerunnableTestDescription objects; the
                  // flag tells CardTest whether this is the second run.
                  boolean rerun = ((RerunnableTestDescription)td).isRerun();

                  CardTest test = new CardTest(rerun, this);
                   
                  s = test.run(args, out1, out2);

                  // a rerun that could not start stays WAITING_FOR_RERUN, but gets no second rerun
                  if (!rerun && !s.isPassed() && test.getState() == CardTest.State.WAITING_FOR_RERUN) {
                       testRunner.returnToQueue(td);
                  }

                  // A finished rerun is marked completed whatever its status.
                  if (rerun) {
                      ((RerunnableTestDescription)td).setRerunCompleted();
                  }
                  out1.close();
                  out2.close();
             } finally {
                  testRunner.testCompleted();
                  // Closing a PrintWriter twice has no effect, so these calls matter only when an
                  // exception skips the closes above.
                  if (out2 != null) {
                      out2.close();
                  }
                  if (out1 != null) {
                      out1.close();
                  }
             }

              // Recorded in the section named after the command key.
              section.setStatus(s);
              return s;
         } catch (TestEnvironment.Fault e) {
              // Raised when the command entry cannot be read from the environment.
              return Status.error(i18n.getString("script.badCommand",
                             new Object[]{env.getName(), key}));
         }
    }

    /**
     * An absent or empty selectIf selects the test; otherwise it is parsed as an expression and
     * evaluated against the environment, and any parse or evaluation failure becomes an
     * IllegalArgumentException that run does not catch.
     */
    public boolean isSelected(TestDescription td, TestEnvironment env) {
         try {

             String s = td.getParameter("selectIf");

             if (s == null || s.length() == 0) {
                     return true;
             }

             Expr e = Expr.parse(s);

             return e.evalBoolean(env);
         } catch (Exception e) {
             throw new IllegalArgumentException(e.toString());
         }
    }

    public boolean hasInstallKeyword(Set keys) {
         // Either keyword makes run apply the -install and -expectFail handling after conversion
         // instead of returning the conversion status directly.
         return keys.contains("install") || keys.contains("runtime");
    }


    /**
     * Restarts the alarm so that the test gets another full "testTimeout" period.
     */
    public void resetTimeout() {
         // Kill the alarm clock
         setAlarm(0);
         // Restart the alarm for another "testTimeout" seconds
         int delayMs = getTestTimeout() * 1000;
         // For example, a testTimeout of 600 seconds sets a new alarm of 600000 ms.
         setAlarm(delayMs);
    }

    /**
     * Unlike resetTimeout, the alarm is not restarted, so the test runs with no alarm afterwards.
     */
    public void cancelTimeout() {
         // Kill the alarm clock
         setAlarm(0);
    }

// ================== private =================

    private static final String SCRIPT_ARGS_KEY = "ScriptArgs";

    // keyword marking signature tests
    private static final String SIGNATURE_TEST_KEYWORD = "signaturetest";

    /**
     * Bundle of the base Script class, used by invokeCommand for its messages; the rest of this
     * class takes its messages from I18n.
     */
    private static final I18NResourceBundle i18n = I18NResourceBundle.getBundleForClass(Script.class);

    private static final String DEFAULT_CONVERT_COMMAND = "convert";
    private static final String DEFAULT_INSTALL_COMMAND = "install";

    /**
     * True when the current test has the negative keyword; only the convert branch of run reads
     * it.
     */
    protected boolean negativeKey;
}

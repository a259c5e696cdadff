/*
 * Runs a Java Card test under JavaTest: it reads the script flags from the environment entry
 * "ScriptArgs", skips tests whose selectIf expression is false, and then picks a signature test, a
 * conversion, an installation, or a conversion followed by an installation. The choice depends on
 * the test's keywords and the flags. The convert and install steps hand the command names
 * "convert" and "install" to the inherited execute. invokeCommand runs the looked-up command
 * through CardTest and can send a failed test back to the shared QueueTestRunner queue for a
 * rerun. The keywords negative, install and runtime and the flags -expectFail and -checkErrors
 * decide how a step's pass or fail becomes the test's status.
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

public class JCScript extends Script {

    /* Custom command parameter keys */
    static private final String SCRIPT_ARGS_KEY = "ScriptArgs";
    /**
     * A test with this keyword always takes the signature-test path, whatever script flags were
     * given.
     */
    static private final String SIGNATURE_TEST_KEYWORD = "signaturetest";
    /* arguments for the script */
    private boolean install = false;

    /**
     * This bundle is loaded for Script.class, so keys such as script.noCommand come from Script's
     * resources, not from the I18n class used elsewhere in this class.
     */
    static private final I18NResourceBundle i18n
        = I18NResourceBundle.getBundleForClass(Script.class);


    /* convert command */
    static private final String DEFAULT_CONVERT_COMMAND = "convert";
    /* install command */
    static private final String DEFAULT_INSTALL_COMMAND = "install";

    /**
     * Set again on every run from whether the keyword table holds "negative".
     */
    protected boolean negativeKey;

    public JCScript() {
    }


    public Status run(String[] arguments,
                      TestDescription td, TestEnvironment env) {
        boolean checkErrors = false;
        boolean expectFail = false;
        boolean convert = false;
        boolean convertIndividually = false;

        String[] args = null;

        try {
             // A missing entry and a lookup Fault both leave the script with no flags, so only the
             // keyword and selectIf checks below apply.
             args = (String[])env.lookup(SCRIPT_ARGS_KEY);
             if (args == null)
                  args = new String[0];
        } catch (com.sun.javatest.TestEnvironment.Fault f) {
             args = new String[0];
             f.printStackTrace();
        }

        /*
         * If it is not selected then it passes (logs a comment)
         */
        if (! isSelected(td, env)) {
            // A test that is not selected counts as passed, with a comment, and nothing is
            // converted or installed.
            return Status.passed(I18n.getString("test.have.not.been.selected"));
        }

        // "-convertOnly" acts exactly like "-convert". Any unknown flag fails the test at once,
        // before the keywords are read.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-convert") || arg.equals("-convertOnly")) {
                convert = true;
            } else if (arg.equals("-install")) {
                install = true;
            } else if (arg.equals("-expectFail")) {
                expectFail = true;
            } else if (arg.equals("-checkErrors")) {
                checkErrors = true;
            } else {
                return Status.failed(I18n.getString("bad.arg.for.script.1", arg) );
            }
        }

        /*
         * If keywords contain:
         *      only negative: the convertor MUST throw error
         * Converting:
         *      if it fails and negative: pass
         */


        final Set keys = td.getKeywordTable();
        negativeKey = keys.contains("negative");
        if (keys.contains(SIGNATURE_TEST_KEYWORD)) {
            return runSignatureTest(arguments, td, env);
        }else if (convert) {
             String executeClass = td.getParameter("executeClass");
             Status convertStatus = convert (
                  executeClass,
                  td.getParameter("executeArgs"));
            

            // An error or not-run status from conversion is returned unchanged, so the pass/fail
            // mapping below never sees it.
            if (!convertStatus.isPassed() && !convertStatus.isFailed()) {
                /* The exception failure occured. */
                return convertStatus;
            }

            // A negative test inverts the conversion result: a converter that passes makes the
            // test fail, and a converter that fails makes it pass.
            if (negativeKey) {
                switch(convertStatus.getType()) {
                    case Status.PASSED:
                        return Status.failed(I18n.getString("converter.passed.negative.test"));
                    case Status.FAILED:
                        return Status.passed(I18n.getString("converter.failed.as.expected"));
                    default:
                        break;
                }
            }

            // Without an "install" or "runtime" keyword, the conversion result is final even when
            // -install was given.
            if (!hasInstallKeyword(keys)) {
                return convertStatus;
            }

            // With -expectFail, a failed conversion returns an error if -checkErrors is set and a
            // pass otherwise. A successful conversion returns a fail.
            if (!install) {
                if (expectFail) {
                    if (convertStatus.getType() == Status.FAILED) {
                        if (checkErrors) {
                            return error_compFailUnexp.augment(convertStatus);
                        } else {
                            return pass_compFailExp.augment(convertStatus);
                        }
                    } else {
                        return fail_compSuccUnexp.augment(convertStatus);
                    }
                } else {
                    /* Report what compiler said - normally it will be
                     * passed */
                    return convertStatus;
                }
            } else {
                // When installing, a failed conversion ends the test. A passed conversion falls
                // through to the install step below.
                if (convertStatus.getType() == Status.FAILED) {
                    return fail_compFailUnexp.augment(convertStatus);
                }
            }
        }

        // This step is also reached when -convert was not given, so installation can run without a
        // conversion.
        if (install) {
            String executeClass = td.getParameter("executeClass");
            if (executeClass == null) {
                /* nothing to install */
                return error_noExecuteClass;
            }
            Status executeStatus = install (
                        executeClass,
                        td.getParameter("executeArgs"));

            // -expectFail inverts the install result: a failed install passes, and any other
            // status becomes a fail.
            if (expectFail) {
                    if (executeStatus.getType() == Status.FAILED) {
                        return pass_execFailExp.augment(executeStatus);
                    } else {
                        return fail_execSuccUnexp.augment(executeStatus);
                    }
            } else {
                return executeStatus;
            }
        }
        /* None of the above */
        return error_noActionSpecified;
    }

    /**
     * Loads the class named by executeClass through its no-argument constructor and runs it as a
     * JavaTest Test with the resolved executeArgs. Any exception becomes an error status. The
     * result is stored in the "execute" section, and both writers are closed in finally.
     */
    private Status runSignatureTest(String[] arguments,
                                        TestDescription td,
                                        TestEnvironment env) {
         String name = td.getParameter("executeClass");
         String args = td.getParameter("executeArgs");

         PrintWriter out = null;
         PrintWriter ref = null;
         TestResult.Section section = getTestResult().createSection("execute");

         try {
              // Expands the executeArgs string against the environment into separate arguments for
              // the signature test.
              String[] list = env.resolve(args);
              section.getMessageWriter().println(I18n.getString("script.command", new Object[] {name, StringArray.join(list)}));
              out = section.createOutput(cmdOut1Name);
              ref = section.createOutput(cmdOut2Name);
              Test sigTest = (Test)Class.forName(name).newInstance();
              final Status retVal = sigTest.run(list, out, ref);
              section.setStatus(retVal);
              return retVal;

          } catch (Exception e) {
              e.printStackTrace(trOut);
              final Status retVal = Status.error("Unexpected exception:" + e);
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


    public Status convert(String executeClass, String executeArgs) {
        return execute(DEFAULT_CONVERT_COMMAND, executeClass, executeArgs);
    }

    public Status install(String executeClass, String executeArgs) {
        return execute(DEFAULT_INSTALL_COMMAND, executeClass, executeArgs);
    }

    /**
     * Looks up "command.<key>" in the environment. The first element is shown as the class name in
     * the logged command line, and the remaining elements are the arguments for CardTest.run.
     */
    protected Status invokeCommand(String key) {
        Status s = null;

        try {
            String [] command = env.lookup("command." + key);

            // An empty command gives an error status before any section is created.
            if (command.length == 0) {
                return Status.error(i18n.getString("script.noCommand",
                                                   new Object[] { env.getName(), key }));
            }

            String className = command[0];
            // For example, a command {"C", "a", "b"} gives className "C" and args {"a", "b"}.
            String[] args = new String[command.length-1];
            System.arraycopy(command, 1, args, 0, args.length);

            TestResult testResult = getTestResult();
            TestResult.Section section = testResult.createSection(key);
            section.getMessageWriter().println(i18n.getString("script.command",
                                                              new Object[] { className, StringArray.join(args) }));
            PrintWriter out1 = null;
            PrintWriter out2 = null;

            try {
                out1 = section.createOutput(cmdOut1Name);
                out2 = section.createOutput(cmdOut2Name);

                // testStarted and testCompleted bracket each CardTest run on the shared
                // QueueTestRunner.
                QueueTestRunner testRunner = QueueTestRunner.getTestRunner();
                testRunner.testStarted ();
                // td must be a RerunnableTestDescription. Only TestEnvironment.Fault is caught
                // here, so a wrong type throws out of this method.
                CardTest test = new CardTest (((RerunnableTestDescription)td).isRerun(), this);
                System.out.println("Invoking CardTest.run() for " +
                    td.getRootRelativeURL());

                s = test.run(args, out1, out2);

                // A failed or error result whose CardTest is WAITING_FOR_RERUN is put back on the
                // runner's queue so it runs again.
                if ((s.isFailed() || s.isError()) && test.getState() == CardTest.State.WAITING_FOR_RERUN) {
                    testRunner.returnToQueue(td);
                }
                testRunner.testCompleted ();
                out1.close();
                out2.close();
            } finally {
                // These closes also run if test.run throws, so the section writers are closed on
                // every path.
                if (out2 != null) {
                    out2.close();
                }
            
                if (out1 != null) {
                    out1.close();
                }
            }

            // This is reached only when test.run returned, so s holds its status.
            section.setStatus(s);
            return s;
        } catch (com.sun.javatest.TestEnvironment.Fault f) {
            return Status.error(i18n.getString("script.badCommand",
                                               new Object[] { env.getName(), key }));
        }
    }


     /**
      * An absent or empty selectIf selects the test. Any parse or evaluation exception is rethrown
      * as an IllegalArgumentException, which leaves run uncaught.
      */
     public boolean isSelected (TestDescription td, TestEnvironment env) {
         try {
             String s = td.getParameter("selectIf");
             if (s != null && s.length() != 0) {
                 Expr e = Expr.parse(s);
                 return e.evalBoolean(env);
             }
             return true;
         }
         catch (Exception e) {
             throw new IllegalArgumentException(e.toString());
         }
     }


/* whether the keywords ask for installing the test */
    public boolean hasInstallKeyword(Set keys) {
        // Either keyword on its own is enough to go on from conversion to installation.
        return keys.contains("install") || keys.contains("runtime");
    }

    public void resetTimeout() {
        // Clears the pending alarm, as cancelTimeout does, before starting a new one. For example,
        // a timeout of 30 seconds gives 30000 ms.
        setAlarm(0);
        int delayMs = getTestTimeout() * 1000;
        setAlarm(delayMs);
    }

    public void cancelTimeout() {
        setAlarm(0);
    }
}

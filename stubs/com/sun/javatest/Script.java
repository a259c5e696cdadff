/*
 * Stand-in for the test harness (not available here): runs one test. The harness gives it the
 * test, its environment (with $test, $testWorkDir, $testSuiteRootDir added) and its result; a
 * subclass decides what to execute and runs the commands it names, here or in its own way.
 */
package com.sun.javatest;

import com.sun.javatest.util.I18NResourceBundle;
import com.sun.javatest.util.StringArray;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class Script {
    protected static final Status error_noActionSpecified = Status.error("no action specified in script args");
    protected static final Status error_noExecuteClass = Status.error("no executeClass in the test description");
    protected static final Status fail_compFailUnexp = Status.failed("compilation failed unexpectedly");
    protected static final Status fail_compSuccUnexp = Status.failed("compilation did not fail as expected");
    protected static final Status error_compFailUnexp = Status.error("compilation failed unexpectedly");
    protected static final Status pass_compFailExp = Status.passed("compilation failed as expected");
    protected static final Status fail_execSuccUnexp = Status.failed("execution did not fail as expected");
    protected static final Status pass_execFailExp = Status.passed("execution failed as expected");

    protected static final String cmdOut1Name = "out1";
    protected static final String cmdOut2Name = "out2";

    private static final Timer alarms = new Timer("script alarms", true);

    protected TestDescription td;
    protected TestEnvironment env;
    protected PrintWriter trOut;
    private TestResult testResult;
    private TimerTask alarm;

    public abstract Status run(String[] args, TestDescription td, TestEnvironment env);

    /** Runs the test in this thread and records the status in its result. */
    void run(String[] args, TestDescription td, TestEnvironment env, TestResult tr,
                    File testSuiteRoot, WorkDirectory workDir) {
        File result = tr.getFile(workDir);
        File testWorkDir = new File(result.getPath().substring(0, result.getPath().length() - 4));
        testWorkDir.mkdirs();
        this.td = td;
        this.env = env.with(Map.of("test", td.getFile().getPath(),
                "testWorkDir", testWorkDir.getPath(),
                "testSuiteRootDir", testSuiteRoot.getPath()));
        this.testResult = tr;
        this.trOut = tr.createSection("script_messages").getMessageWriter();
        Status s;
        try {
            setAlarm(getTestTimeout() * 1000);
            s = run(args, td, this.env);
        } catch (RuntimeException | Error e) {
            e.printStackTrace(trOut);
            s = Status.error("unexpected exception: " + e);
        } finally {
            setAlarm(0);
            Thread.interrupted();
        }
        trOut.println(s);
        tr.setStatus(s);
    }

    public TestResult getTestResult() {
        return testResult;
    }

    /** The test's "timeout" parameter in seconds, 600 when it has none. */
    protected int getTestTimeout() {
        String t = td.getParameter("timeout");
        return (t == null) ? 600 : Integer.parseInt(t.trim());
    }

    /** After the given milliseconds the test's thread is interrupted; 0 cancels the alarm. */
    protected synchronized void setAlarm(int ms) {
        if (alarm != null) {
            alarm.cancel();
            alarm = null;
        }
        if (ms > 0) {
            Thread t = Thread.currentThread();
            alarm = new TimerTask() {
                public void run() {
                    trOut.println("timeout: the test is interrupted");
                    t.interrupt();
                }
            };
            alarms.schedule(alarm, ms);
        }
    }

    /** Runs command.<commandKey> with $testExecuteClass and $testExecuteArgs set to these. */
    protected Status execute(String commandKey, String executeClass, String executeArgs) {
        env = env.with(Map.of("testExecuteClass", executeClass == null ? "" : executeClass,
                "testExecuteArgs", executeArgs == null ? "" : executeArgs));
        return invokeCommand(commandKey);
    }

    /**
     * Runs the command that the environment value command.<key> names: its first word is a Command
     * class, the other words are its arguments; its two outputs go to a section named by the key.
     */
    protected Status invokeCommand(String key) {
        I18NResourceBundle i18n = I18NResourceBundle.getBundleForClass(Script.class);
        try {
            String[] command = env.lookup("command." + key);
            if (command.length == 0) {
                return Status.error(i18n.getString("script.noCommand", env.getName(), key));
            }
            String[] args = Arrays.copyOfRange(command, 1, command.length);
            TestResult.Section section = testResult.createSection(key);
            section.getMessageWriter().println(i18n.getString("script.command", command[0], StringArray.join(args)));
            try (PrintWriter out1 = section.createOutput(cmdOut1Name); PrintWriter out2 = section.createOutput(cmdOut2Name)) {
                Command c = (Command) Class.forName(command[0]).getDeclaredConstructor().newInstance();
                Status s = c.run(args, out1, out2);
                section.setStatus(s);
                return s;
            }
        } catch (TestEnvironment.Fault | ReflectiveOperationException | ClassCastException e) {
            return Status.error(i18n.getString("script.badCommand", env.getName(), key) + ": " + e);
        }
    }
}

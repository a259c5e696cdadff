/*
 * Starts one remote job per line of a command specification, each on a passive agent reached
 * through AgentManager, and merges their results. The constructor parses each line as "name: class
 * args" and looks up "remote.<name>" in the test environment for agent options. It builds a Task
 * per line and starts a thread for each only after every line has parsed. Task threads record a
 * Status and notify the manager, which waitUntilDone waits on. getStatus merges the task statuses,
 * and dispose marks unfinished tasks as errors.
 */
package com.sun.jck.lib;

import com.sun.javatest.Status;
import com.sun.javatest.TestEnvironment;
import com.sun.javatest.TestResult;
import com.sun.javatest.agent.AgentManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * A remote manager to manage one or more remote jobs.
 */
class RemoteManager
{
    /**
     * Carries one or more messages; the first is also the exception message, so the array form
     * needs at least one element.
     */
    public static class Fault extends Exception {
        public Fault(String msg) {
            super(msg);
            msgs = new String[1];
            msgs[0] = msg;
        }

        public Fault(String[] msgs) {
            super(msgs[0]);
            this.msgs = msgs;
        }

        public String[] getMessages() {
            return  msgs;
        }

        private String[] msgs;
    }

    /**
     * Construct a remote manager which will execute the commands specified.
     */
    RemoteManager(String args, TestEnvironment env, TestResult tr)
        throws Fault
    {
        String s;
        int i, j, i1, i2;
        char c;
        int toktype;
        String from;
        String hostArgs[];
        String cmdName;              // command name
        String progArgs[];
        // Each line describes one remote job, such as "host1: com.example.Test -v".
        String[] lines = splitIntoLines(args);
        tasks = new Task[lines.length];
        try {
            for (i = 0; i < lines.length; i++)
            {
                hostArgs = null;
                from = null;
                cmdName = null;
                progArgs = null;
                s = lines[i];
                // toktype tracks the expected token: 0 for the name, 1 for the colon, 2 for the
                // class name and 3 for the remaining arguments.
                i1 = toktype = 0;
                i2 = s.length ();
                while (i1 < i2)
                {
                    c = s.charAt(i1);
                    if (c == ' ')
                        i1++;
                    else if ((toktype == 0 || toktype == 2) &&
                             Character.isJavaIdentifierStart(c))
                    {
                        // After the first character a name may contain dots, so a fully qualified
                        // class name is read as one token.
                        j = i1++;
                        while (i1 < i2)
                        {
                            c = s.charAt (i1);
                            if (Character.isJavaIdentifierPart(c) || c == '.')
                                i1++;
                            else
                                break;
                        }
                        if (toktype == 0)
                            from = s.substring (j, i1);
                        else
                            cmdName = s.substring(j, i1);
                        toktype++;
                    }
                    else if (toktype == 1 && c == ':')
                    {
                        toktype++;
                        i1++;
                    }
                    else if (toktype == 3)
                    {
                        // resolve the remaining arguments against the environment
                        try
                        {
                            // Everything after the class name is resolved against the environment
                            // in one call; for "host1: com.example.Test -v" that is the text "-v".
                            progArgs =
                                env.resolve(s.substring(i1));
                        }
                        catch (TestEnvironment.Fault e)
                        {
                            throw new Fault(I18n.getString("error.evaluating.args", from));
                        }
                        break;
                    }
                    else
                        throw new Fault(I18n.getString("syntax.error.remote"));
                }
                // An empty line, or one missing the class name such as "host1:", is rejected here.
                if (from == null || cmdName == null)
                    throw new Fault (I18n.getString("format.error.remote"));

                TestResult.Section trs = tr.createSection("remote." + from);
                try
                {
                    // The agent options come from the environment entry "remote.<name>", such as
                    // "remote.host1" for the line above.
                    hostArgs = env.lookup ("remote." + from);
                } catch (TestEnvironment.Fault e)
                {
                    throw new Fault(I18n.getString("error.evaluating.host", from));
                }
                if (hostArgs == null || hostArgs.length == 0)
                    throw new Fault(I18n.getString("no.value.found", from));

                tasks[i] = new Task(hostArgs, cmdName, progArgs, trs);
            }

            // create threads on the fly to run the jobs
            for (i = 0; i < tasks.length; i++)
            {
                // Threads start only after every line has parsed, so a bad line leaves no remote
                // job running.
                Thread thrd = new Thread(tasks[i]);
                thrd.start();
            }
        } catch (Fault f) {
            // dispose marks the tasks built so far as incomplete and clears the array, so
            // getStatus then reports an initialization error.
            dispose();
            throw f;
        } catch (RuntimeException any) {
            dispose();
            throw any;
        }
    }

    synchronized boolean waitUntilDone(int timeout)
        throws InterruptedException
    {
        long now = System.currentTimeMillis();
        // timeout is in seconds: 30 gives an end time 30000 ms after now.
        long end = now + timeout * 1000;
        boolean allDone = isAllTasksDone();
        while (now < end && !allDone) {
            // Task threads call notifyAll on this manager after setting their status, which ends
            // the wait early; the loop rechecks because a wakeup does not guarantee that all tasks
            // are done.
            wait(end - now);
            now = System.currentTimeMillis();
            allDone = isAllTasksDone();
        }
        return allDone;
    }

    private boolean  isAllTasksDone() {
        for (int i = 0; i < tasks.length; i++) {
            // Null slots count as done, and so does a disposed task, since dispose sets its
            // status.
            if (tasks[i] != null && !tasks[i].isDone())
                return false;
        }
        return true;
    }

    synchronized void dispose() {
        // A second call, or one after a failed constructor, finds tasks null and returns.
        if (tasks == null)
            return;
        for (int i = 0; i < tasks.length; i++) {
            Task t = tasks[i];
            if (t != null) {
                t.dispose();
                tasks[i] = null;
            }
        }
        tasks = null;
    }

    /**
     * Return the overall status for this manager.
     * The results from the individual tasks are merged into a single status.
     */
    synchronized Status getStatus() {
        if (tasks == null)
        {
            return Status.error(I18n.getString("initialization.error"));
        }
        // Starts from a passed status, and a task with no status yet leaves the result unchanged.
        Status s = OK;
        for (int i = 0; i < tasks.length; i++) {
            Task t = tasks[i];
            if (t != null)
                s = mergeStatus(s, t.getStatus());
        }
        return s;
    }

    static Status mergeStatus(Status s1, Status s2) {
        // Keeps whichever status has the larger type value, with ties keeping s1; a null argument
        // yields the other status.
        return (s1 == null ? s2 :
                s2 == null ? s1 :
                s1.getType() >= s2.getType() ? s1 : s2);
    }

    /**
     * Split a string into multiple lines.
     */
    private static String[] splitIntoLines(String s) throws Fault
    {
        Vector v = new Vector();
        int start = 0;
        int end = 0;
        // Splits on "\n" only, so "a\nb" gives {"a","b"}, a trailing newline adds a final empty
        // string, and "" gives {""}.
        while ((end = s.indexOf("\n", start)) != -1) {
            v.addElement(s.substring(start, end));
            start = end + 1;
        }
        v.addElement(s.substring(start));
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    private class Task implements Runnable {
        Task(String[] hostArgs, String className, String[] args, TestResult.Section trs)
            throws Fault {
            this.className = className;
            this.args = (args == null ? new String[0] : args);
            this.trs = trs;

            String host = null;
            int port = -1;
            String classPath = null;

            int i = 0;
            // Only leading arguments that start with "-" are options; scanning stops at the first
            // other word, and nothing after it is read.
            while (i < hostArgs.length && hostArgs[i].startsWith("-")) {
                // An option given as the last element, with no value after it, falls through to
                // the unrecognized-option fault.
                if (hostArgs[i].equals("-classpath") && i+1 < hostArgs.length) {
                    classPath = hostArgs[++i];
                }
                else if (hostArgs[i].equals("-host") && i+1 < hostArgs.length) {
                    host = hostArgs[++i];
                }
                else if (hostArgs[i].equals("-port") && i+1 < hostArgs.length) {
                    try {
                        port = Integer.parseInt(hostArgs[++i]);
                    }
                    catch (NumberFormatException e) {
                        throw new Fault(I18n.getString("bad.port", hostArgs[i]));
                    }
                }
                else
                    throw new Fault(I18n.getString("unrecognized.option", hostArgs[i]));
                i++;
            }

            // -host is required, while -port and -classpath are optional.
            if (host == null)
                throw new Fault(I18n.getString("no.host.specified"));

            try {
                AgentManager mgr = AgentManager.access();
                // A port of -1 means no -port option was given, so the one-argument
                // connectToPassiveAgent overload is used.
                if (port == -1)
                    amTask = mgr.connectToPassiveAgent(host);
                else
                    amTask = mgr.connectToPassiveAgent(host, port);

                if (classPath != null)
                    amTask.setClassPath(classPath);
            } catch (IOException e) {
                throw new Fault(I18n.getString("error.accessing.agent", e));
            }
        }

        public void run() {
            PrintWriter mw = trs.getMessageWriter();
            PrintWriter log = trs.createOutput("log");
            PrintWriter ref = trs.createOutput("ref");
            try {
                mw.println(I18n.getString("remote.execute", amTask.getConnection().getName()));
                // run the requested class through the same-JVM test command
                String xxClassName = ExecJCKTestSameJVMCmd.class.getName();
                // The remote command gets the class name first, then the job's arguments, so class
                // "T" with {"-v"} becomes {"T","-v"}.
                String[] xxArgs = new String[args.length + 1];
                xxArgs[0] = className;
                System.arraycopy(args, 0, xxArgs, 1, args.length);
                // Runs the command on the agent; its log and ref output go to this section's "log"
                // and "ref" outputs.
                status = amTask.executeCommand(trs.getTitle(), xxClassName, xxArgs, false, log, ref);
                trs.setStatus(status);
                // Wakes a thread blocked in waitUntilDone, which waits on this manager's monitor.
                synchronized (RemoteManager.this) {
                    RemoteManager.this.notifyAll();
                }
            } finally {
                // The writers are closed even if executeCommand throws.
                mw.close();
                log.close();
                ref.close();
            }
        }

        Status getStatus() {
            return status;
        }

        boolean isDone() {
            return status != null;
        }

        /**
         * Gives a task that has not finished an error status, so its result section still gets a
         * status.
         */
        void dispose() {
            if (status == null)
            {
                status = Status.error(I18n.getString("incomplete"));
                trs.setStatus(status);
            }
        }

        private final AgentManager.Task amTask;
        private final TestResult.Section trs;
        private final String className;
        private final String[] args;
        private Status status;
    }

    /**
     * Set to null by dispose, which getStatus then reports as an initialization error.
     */
    private Task[] tasks;
    private static Status OK = Status.passed("OK");
}

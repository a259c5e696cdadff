/*
 * Stand-in for the test harness (not available here): the command that runs a standard test in
 * another JVM. Its arguments are NAME=VALUE settings, the whole environment of that process, then
 * the program (such as "<java home>/bin/java") and its arguments. The process' standard output goes
 * to the log, its error output to the reference output. It ends as a standard test does, with the
 * exit code of its Status (0 passed, 1 failed, 2 error, 3 not run); the reason given is the last
 * line of its standard output.
 */
package com.sun.javatest.lib;

import com.sun.javatest.Command;
import com.sun.javatest.Status;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Map;

public class ExecStdTestOtherJVMCmd extends Command {
    public Status run(String[] args, PrintWriter log, PrintWriter ref) {
        int i = 0;
        while (i < args.length && args[i].matches("\\w+=.*")) {
            i++;
        }
        if (i == args.length) {
            return Status.error("no command to execute");
        }
        ProcessBuilder builder = new ProcessBuilder(Arrays.copyOfRange(args, i, args.length));
        Map<String, String> env = builder.environment();
        env.clear();
        for (String setting : Arrays.copyOf(args, i)) {
            env.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        try {
            Process p = builder.start();
            p.getOutputStream().close();
            String[] last = {""};
            Thread err = new Thread(() -> copy(p.getErrorStream(), ref, null));
            err.start();
            copy(p.getInputStream(), log, last);
            int code = p.waitFor();
            err.join();
            return (code >= Status.PASSED && code <= Status.NOT_RUN) ? new Status(code, last[0])
                    : Status.error("exit code " + code + ": " + last[0]);
        } catch (IOException e) {
            return Status.error("can not start " + args[i] + ": " + e.getMessage());
        } catch (InterruptedException e) {
            return Status.error("interrupted: " + args[i]);
        }
    }

    /** Copies the lines of in to out; last[0], when given, keeps the last line that is not blank. */
    private static void copy(InputStream in, PrintWriter out, String[] last) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
            for (String line; (line = r.readLine()) != null;) {
                out.println(line);
                if (last != null && !line.isBlank()) {
                    last[0] = line;
                }
            }
        } catch (IOException e) {
            out.println(e);
        }
        out.flush();
    }
}

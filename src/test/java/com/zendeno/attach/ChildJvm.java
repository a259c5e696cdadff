package com.zendeno.attach;

import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the JVMs of the attach and command tests: an idle target to attach to, and commands on
 * the test's class path with the JDK exports the attach layer needs.
 */
public class ChildJvm {

    /**
     * The target JVM; its argument makes its display name unique.
     */
    public static class Target {
        public static void main(String[] args) throws InterruptedException {
            Thread.sleep(300_000);
        }
    }

    /**
     * Starts a target and waits until it can be attached to.
     */
    public static Process startTarget(String marker) throws Exception {
        Process process = new ProcessBuilder(command(Target.class, marker)).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectErrorStream(true).start();
        String id = String.valueOf(process.pid());
        for (int i = 0; i < 100 && VirtualMachine.list().stream().noneMatch(d -> d.id().equals(id)); i++) {
            Thread.sleep(100);
        }
        return process;
    }

    public static List<String> command(Class<?> mainClass, String... args) {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--add-exports=jdk.attach/sun.tools.attach=ALL-UNNAMED",
                "--add-exports=jdk.internal.jvmstat/sun.jvmstat.monitor=ALL-UNNAMED",
                "--add-exports=jdk.internal.jvmstat/sun.jvmstat.perfdata.monitor.protocol.local=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), mainClass.getName()));
        command.addAll(Arrays.asList(args));
        return command;
    }

    /**
     * Runs a command to its end; stdout and stderr are read together.
     */
    public static Result run(Class<?> mainClass, String... args) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command(mainClass, args)).redirectErrorStream(true).start();
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), output);
    }

    public static class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }
}

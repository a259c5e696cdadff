/*
 * Starts the process that performs the attach. When the target id is a numeric pid it goes through
 * NativeAttachHelper.startAsUser; otherwise it runs as a child process of this JVM. Both paths
 * return a ProcessResult. The native path carries no output, and on known failure codes it first
 * runs access checks that throw AttachNotSupportedException with a readable cause.
 */
package com.zendeno.attach;

import com.ejt.framework.io.StreamCollector;
import com.zendeno.common.Platform;
import com.zendeno.elevation.HelperService;
import com.sun.tools.attach.AttachNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class AttachLauncher {

    /**
     * Any case variant of the library path variable is removed before tmpDir is set, so only one
     * entry remains. Two collector threads drain stdout and stderr so the child cannot stall on a
     * full pipe. If the wait is interrupted, the exit code stays 1.
     */
    static ProcessResult runWithEnv(List<String> args, String tmpDir) throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(args);
        Map<String, String> env = processBuilder.environment();
        removeEnvIgnoreCase(env, Platform.getLibraryPathVariable());
        env.put(Platform.getLibraryPathVariable(), tmpDir);
        Process p = processBuilder.start();
        StringBuffer out = new StringBuffer();
        StreamCollector outCollector = new StreamCollector(p.getInputStream(), out, false);
        outCollector.start();
        StringBuffer err = new StringBuffer();
        StreamCollector errCollector = new StreamCollector(p.getErrorStream(), err, false);
        errCollector.start();

        int result = 1;
        try {
            result = p.waitFor();
            outCollector.join();
            errCollector.join();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        return new ProcessResult(result, out.toString(), err.toString());
    }

    /**
     * Keys are collected first and removed afterwards, because removing entries while iterating
     * keySet would break the iteration.
     */
    private static void removeEnvIgnoreCase(Map<String, String> env, String varName) {
        List<String> keys = new ArrayList<String>();
        for (String key : env.keySet()) {
            if (key.toLowerCase().equals(varName.toLowerCase())) {
                keys.add(key);
            }
        }
        for (String key : keys) {
            env.remove(key);
        }
    }

    /**
     * A non-numeric id makes parseInt fail, and the catch then runs the command with runWithEnv,
     * passing javaExecutable as its second argument.
     */
    static ProcessResult attachProcess(String id, List<String> args, String javaExecutable) throws IOException, AttachNotSupportedException {
        try {
            int pid = Integer.parseInt(id);
            String cmdLine = joinArgs(args);
            HelperService.log("executing " + cmdLine);
            long result = NativeAttachHelper.startAsUser(pid, cmdLine);
            HelperService.log("result: " + result);

            // 0: ERROR_SUCCESS
            // 1: ERROR_INVALID_FUNCTION
            // 5: ERROR_ACCESS_DENIED
            if (result != 0) {
                if (result == 1) {
                    // These checks throw when access is missing. If they pass, the generic failure
                    // result below is returned.
                    checkNativeDirAccess(pid, javaExecutable);
                    checkJavaExeAccess(pid, args, "The process " + pid);
                }
                else if (result == 5) {
                    checkJavaExeAccess(NativeAttachHelper.getCurrentProcessId(), args, "ZendeNo's attach helper service");
                }
                // The error code is shown in hex, for example a result of 31 gives stderr
                // "startAsUser failed: 1f".
                return new AttachLauncher.ProcessResult(1, "", "startAsUser failed: " + Long.toHexString(result));
            }
            return new AttachLauncher.ProcessResult(0, "", "");
        }
        catch (NumberFormatException e) {
            return runWithEnv(args, javaExecutable);
        }
    }

    private static void checkNativeDirAccess(int pid, String javaExecutable) throws AttachNotSupportedException {
        File b = new File(javaExecutable);
        // Takes the grandparent of the Java executable: C:\jdk\bin\java.exe gives C:\jdk.
        String nativeDir = b.getParentFile().getParentFile().getAbsolutePath();

        long result = NativeAttachHelper.checkAccess(pid, nativeDir, 0xA0000000);
        HelperService.log("access native library dir: " + result);
        // A check result of 0 is treated as no access.
        if (result == 0) {
            throw new AttachNotSupportedException("The process " + pid + " cannot access " + nativeDir);
        }
    }

    private static void checkJavaExeAccess(int pid, List<String> args, String prefix) throws AttachNotSupportedException {
        String javaExe = args.get(0);
        // args[0] is the executable; ".exe" is appended when it is missing, compared
        // case-insensitively, so C:\jdk\bin\java becomes C:\jdk\bin\java.exe.
        if (!javaExe.toLowerCase().endsWith(".exe")) {
            javaExe = javaExe + ".exe";
        }
        long result = NativeAttachHelper.checkAccess(pid, javaExe, 0xA0000000);
        HelperService.log("access java.exe: " + result);
        if (result == 0) {
            throw new AttachNotSupportedException(prefix + " cannot access " + javaExe);
        }
    }

    /**
     * Wraps each argument in double quotes and separates them with single spaces: [a, b c] gives
     * "a" "b c".
     */
    private static String joinArgs(List<String> args) {
        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            if (sb.length() > 0)
                sb.append(" ");
            sb.append("\"").append(arg).append("\"");
        }
        return sb.toString();
    }

    public static class ProcessResult {

        private int exitCode;
        private String stdout, stderr;

        public ProcessResult(int exitCode, String stdout, String stderr) {
            this.exitCode = exitCode;
            this.stdout = stdout;
            this.stderr = stderr;
        }

        public int getExitCode() {
            return exitCode;
        }

        public String getStdout() {
            return stdout;
        }

        public String getStderr() {
            return stderr;
        }
    }

}

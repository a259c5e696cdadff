/*
 * Builds the java command line for a launch session, starts the program with that command, and
 * pipes its merged output into a new console tab on the window. buildCommand orders the parts so
 * that every JVM option comes before the main class and only the session's arguments come after
 * it. launch hands the process and console to the window before a daemon thread starts copying
 * output.
 */
package com.zendeno.frontend;

import com.ejt.framework.util.CommandLineParser;
import com.zendeno.attach.AgentPaths;
import com.zendeno.config.Session;
import com.zendeno.frontend.console.Console;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Launches the program of a launch session with the profiling agent on the session's port, and
 * shows its output in the window's console.
 */
public class ConnectionLauncher {
    private static volatile boolean webStartRunning;

    private final FrontendController frame;

    public ConnectionLauncher(FrontendController frame) {
        this.frame = frame;
    }

    public static void setWebStartRunning(boolean running) {
        webStartRunning = running;
    }

    /**
     * The command line: the session's JVM with the agent library, its library paths, VM parameters,
     * class path, main class and arguments.
     */
    static List<String> buildCommand(int port, Session session) {
        // An empty Java home falls back to the JVM that runs the front end.
        String javaHome = session.getJavaHome().isEmpty() ? System.getProperty("java.home") : session.getJavaHome();
        // mapLibraryName gives the platform's file name for the library, such as a .dll on Windows
        // or a lib-prefixed .so on Linux.
        File library = new File(AgentPaths.getPlatformBinDir(false), System.mapLibraryName("jprofilerti"));
        List<String> command = new ArrayList<>();
        command.add(new File(javaHome, "bin/java").getPath());
        if (session.isAgentEnabled()) {
            // For example, port 8849 appends "=port=8849" to the agent path.
            command.add("-agentpath:" + library.getPath() + "=port=" + port);
        }
        if (!session.getLibraryPaths().isEmpty()) {
            // The paths are joined with the platform separator, so a and b on Unix give
            // -Djava.library.path=a:b.
            command.add("-Djava.library.path=" + String.join(File.pathSeparator, session.getLibraryPaths()));
        }
        // VM parameters must come before the main class, because the JVM passes anything after the
        // main class to the program.
        CommandLineParser.splitArguments(command, session.getVmParameters());
        if (!session.getClassPath().isEmpty()) {
            command.add("-cp");
            command.add(session.getClassPath());
        }
        command.add(session.getMainClass());
        CommandLineParser.splitArguments(command, session.getArguments());
        return command;
    }

    /**
     * @return the started process, or null if it could not be started (the user is told why)
     */
    public Process launch(int port, Session session) {
        // Checked first, because without a main class the command would end with an empty class
        // name.
        if (session.getMainClass().isEmpty()) {
            MessageDialogs.showMessage(frame.getWindow(), "No main class",
                    "The session does not name a main class to launch.", 0);
            return null;
        }
        Process process;
        try {
            // Merging stderr into stdout lets one thread drain both, so a full pipe cannot stall
            // the child process.
            ProcessBuilder builder = new ProcessBuilder(buildCommand(port, session)).redirectErrorStream(true);
            // Otherwise the child inherits the front end's working directory.
            if (!session.isDefaultWorkingDirectory() && !session.getWorkingDirectory().isEmpty()) {
                builder.directory(new File(session.getWorkingDirectory()));
            }
            process = builder.start();
        } catch (IOException e) {
            MessageDialogs.showMessage(frame.getWindow(), "Could not start the program", e.getMessage(), 0);
            return null;
        }
        Console console = new Console();
        // setConsole replaces the tab of any earlier console, so a relaunch shows only the new
        // output.
        frame.setProcess(process);
        frame.setConsole(console);
        Thread copier = new Thread(() -> copy(process.getInputStream(), console), "console of " + session.getName());
        // As a daemon, the copier does not keep the front end alive after its windows close.
        copier.setDaemon(true);
        copier.start();
        return process;
    }

    private static void copy(InputStream in, Console console) {
        byte[] buffer = new byte[4096];
        try {
            int count;
            // read returns -1 at end of stream, which ends the loop once the program closes its
            // output.
            while ((count = in.read(buffer)) > 0) {
                console.print(new String(buffer, 0, count, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the program has ended
        }
    }
}

/*
 * Describes a JVM launch for profiling: Java home, main class or jar, program and JVM arguments,
 * and working directory. These come on top of the session id, name and new-window flag that the
 * superclass constructor keeps. Every field is set once in the constructor and then only read.
 */
package com.zendeno.integrations.commands;

import java.io.File;

/**
 * Starts a JVM with the profiling agent, as the IDE's run configuration describes it.
 */
public class ProfilingCommand extends AbstractProfilingCommand {
    @Serialize
    private File javaHome;
    @Serialize
    private String mainClassOrJar;
    @Serialize
    private String arguments;
    @Serialize
    private String jvmArguments;
    @Serialize
    private File workingDirectory;

    /**
     * Leaves all five fields null.
     */
    private ProfilingCommand() {
    }

    /**
     * Both argument sets arrive as single strings, not lists, so splitting them into separate
     * arguments is up to whoever reads the command.
     */
    public ProfilingCommand(String sessionId, String sessionName, boolean newWindow, File javaHome,
            String mainClassOrJar, String arguments, String jvmArguments, File workingDirectory) {
        super(sessionId, sessionName, newWindow);
        this.javaHome = javaHome;
        this.mainClassOrJar = mainClassOrJar;
        this.arguments = arguments;
        this.jvmArguments = jvmArguments;
        this.workingDirectory = workingDirectory;
    }

    public File getJavaHome() {
        return javaHome;
    }

    public String getMainClassOrJar() {
        return mainClassOrJar;
    }

    public String getArguments() {
        return arguments;
    }

    public String getJvmArguments() {
        return jvmArguments;
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }
}

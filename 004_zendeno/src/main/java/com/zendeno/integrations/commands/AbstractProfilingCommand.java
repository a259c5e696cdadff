/*
 * The base of commands that open a session in the profiler's window, with a session name, a
 * new-window flag and source and class path lists. Each field is marked for serialization.
 */
package com.zendeno.integrations.commands;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A command from the IDE that opens a profiling session in the profiler's window.
 */
@NeedsWindowActivation
public abstract class AbstractProfilingCommand extends Command {
    @Serialize
    private boolean newWindow;
    @Serialize
    private String sessionName;
    @Serialize
    private ArrayList<File> sourcePath = new ArrayList<>();
    @Serialize
    private ArrayList<File> classPath = new ArrayList<>();

    /**
     * This constructor leaves the name null and the flag false, but both path lists are still
     * created empty.
     */
    protected AbstractProfilingCommand() {
    }

    protected AbstractProfilingCommand(String sessionId, String sessionName, boolean newWindow) {
        super(sessionId);
        this.sessionName = sessionName;
        this.newWindow = newWindow;
    }

    public boolean isNewWindow() {
        return newWindow;
    }

    public String getSessionName() {
        return sessionName;
    }

    /**
     * The stored list itself is returned, not a copy, so callers fill the source path and class
     * path through these getters.
     */
    public List<File> getSourcePath() {
        return sourcePath;
    }

    public List<File> getClassPath() {
        return classPath;
    }
}

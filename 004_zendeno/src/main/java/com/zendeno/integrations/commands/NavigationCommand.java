/*
 * Asks the IDE to show a source or bytecode location: a package and class, a line, whether that
 * line is exact, and an optional file path, source roots and module. All fields are marked for
 * serialization and are set only by the full constructor.
 */
package com.zendeno.integrations.commands;

/**
 * The profiler asks the IDE to show a class's source or bytecode at a line.
 */
public class NavigationCommand extends Command {
    @Serialize
    private String packageName;
    @Serialize
    private String className;
    @Serialize
    private int lineNumber;
    @Serialize
    private boolean locationExact;
    @Serialize
    private String pathToFile;
    @Serialize
    private String[] sourceRoots;
    @Serialize
    private String moduleName;
    /**
     * Chooses between the bytecode view and the source view of the location.
     */
    @Serialize
    private boolean bytecode;

    private NavigationCommand() {
    }

    /**
     * Unlike the other commands, the session id is the eighth argument here, not the first, so
     * callers must keep this order.
     */
    public NavigationCommand(String packageName, String className, int lineNumber, boolean locationExact,
            String pathToFile, String[] sourceRoots, String moduleName, String sessionId, boolean bytecode) {
        super(sessionId);
        this.packageName = packageName;
        this.className = className;
        this.lineNumber = lineNumber;
        this.locationExact = locationExact;
        this.pathToFile = pathToFile;
        // The array is stored as given and returned as is by its getter, so a change to it on
        // either side shows in the command.
        this.sourceRoots = sourceRoots;
        this.moduleName = moduleName;
        this.bytecode = bytecode;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public boolean isLocationExact() {
        return locationExact;
    }

    public String getPathToFile() {
        return pathToFile;
    }

    public String[] getSourceRoots() {
        return sourceRoots;
    }

    public String getModuleName() {
        return moduleName;
    }

    public boolean isBytecode() {
        return bytecode;
    }
}

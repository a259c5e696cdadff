package com.zendeno.config.method;

/**
 * A method written by the user that the session compiles into a class of the script class
 * directory.
 */
public class ScriptMethod {
    private final String className;

    public ScriptMethod(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}

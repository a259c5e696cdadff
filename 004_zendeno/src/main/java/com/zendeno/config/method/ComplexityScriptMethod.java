package com.zendeno.config.method;

/**
 * A script method that computes the complexity of a call from its arguments.
 */
public class ComplexityScriptMethod extends ScriptMethod {
    public ComplexityScriptMethod(String className) {
        super(className);
    }

    /**
     * @return whether the method has a class to run
     */
    public boolean isValid() {
        return !getClassName().isEmpty();
    }
}

package com.sun.javacard.cjck.invoke;

import com.sun.javacard.cjck.userinterface.CardProxyException;

/**
 * A script to run: the name of its class and its arguments.
 */
public class ScriptDefinition {

    private final String className;
    private final String[] arguments;
    private final ClassLoader loader;

    public ScriptDefinition(String className, String[] arguments, ClassLoader loader) {
        this.className = className;
        this.arguments = arguments;
        this.loader = loader;
    }

    /** Creates the script and hands it its arguments. */
    public JavaCardScript loadScript() throws CardProxyException {
        JavaCardScript script;
        try {
            script = (JavaCardScript) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new CardProxyException(className + ": " + e, e);
        }
        script.setArguments(arguments);
        return script;
    }

    public String toString() {
        return className;
    }
}

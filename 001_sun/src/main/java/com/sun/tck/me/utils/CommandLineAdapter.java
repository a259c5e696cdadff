package com.sun.tck.me.utils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to set field via command line.
 * To use it, create it in class, that implements CommandBundle
 * and handle command line using init method
 * <code>
 * init(Object ..objects){
 *   new CommandLineAdapter(objects).init(args);
 * }
 * </code>
 * All standard Java types like int, long and string are converted.
 * To pass array into method, create it in format
 * <code>setMethod(String ...args)</code>
 *
 * <code>
 * public void setPath(File path){.. }
 * public void setIsDebug(boolean flag){..}
 * public void setArguments(String ...args){...}
 * </code>
 *
 */
public class CommandLineAdapter {

    /**
     * Doubled, this also forms the end-of-options marker: "-" gives "--".
     */
    private String optionPrefix = "-";

    /**
     * Interface to use if option is a bundle in itself
     */
    public interface CommandBundle {
        /**
         * First parameter is a name of a command
         */
        void setCommand(String command);

        /**
         * Return list of sub-objects to adapt
         */
        Object[] getObjects();

        void init();
    }

    private Object[] commands;
    // possible parameters, keyed by lowercase setter name
    private HashMap<String, MethodDescriptor> methods = new HashMap<String, MethodDescriptor>();
    // to be used for default parameters
    private MethodDescriptor setArguments;
    private boolean hasCommand;


    private static final Map<String, Converter> converters = Converters.createConverters();

    /**
     * Constructor for bundle of arguments.
     * @param commands list of arguments
     */
    public CommandLineAdapter(Object ...commands){
        this(false, commands);
    }

    /**
     * Constructor for commands within an argument
     * @param hasCommand true if zero-argument of command is a command
     * @param commands object, ehere command line will be rammed.
     */
    public CommandLineAdapter(boolean hasCommand, Object ...commands) {
        this.hasCommand = hasCommand;
        this.commands = commands;

        for (Object command : commands) { // choose all setter methods
            for (Method meth : command.getClass().getMethods()) {
                Class[] params = meth.getParameterTypes();
                if (params.length == 1) { // only single-parameter methods
                    registerMethod(command, meth);
                }
            }
        }
    }

    /**
     * Set prefix for command line options.
     * @param prefix new prefix
     */
    public void setOptionPrefix(String prefix){
        optionPrefix = prefix;
    }

    private String[] prefixes = new String[0];
    /**
     * Set prefixes sting. Arguments that starts with one of prefixes will not be used,
     * and will be added into own arguments
     */
     public void setPrefixes(String ...list) {
        prefixes = list;
    }

    private void registerMethod(Object command, Method meth) {
        // Lowercased so "-Path" and "-path" both reach setPath.
        String key = meth.getName().toLowerCase();
        Class[] params = meth.getParameterTypes();
        // Collects all non-option arguments; a later object with the same method replaces the
        // earlier one.
        if (key.equals("setarguments") && params[0].equals(String[].class)) { // put it aside.
            setArguments = new MethodDescriptor(command, meth, Converters.TO_ARRAY);
        } else if (key.startsWith("set") && params.length == 1 && converters.get(params[0].getName()) != null) {
            if (methods.containsKey(key)) {
                throw new IllegalArgumentException("More than one method for the same attribute:" + key);
            }
            Converter converter = converters.get(params[0].getName());
            methods.put(key, new MethodDescriptor(command, meth, converter));
        }
    }

    private void printHelp() {
        // The class of the last object is shown as the program name.
        System.out.print("java " + commands[commands.length - 1].getClass().getName() + " [options]");
        if (setArguments == null) {
            System.out.println();
        } else {
            System.out.println(" ... ");
        }

        System.out.println("  Where options are:");

        for (String key : methods.keySet()) {
            // Prints the setter name without "set", in its original case.
            System.out.println("    -" + methods.get(key).getMethod().getName().substring(3));
        }
    }

    /**
     * Arguments with one of these prefixes always go to setArguments, even if they look like
     * options.
     */
    private boolean isSingle(String arg){
        for (String prefix : prefixes) {
            if (arg.startsWith(prefix)){
                return true;
            }
        }
        return false;
    }

    /**
     * Parse command line.
     * @param args arguments in new followinf format:
     *     [ -h ] | [ -option optValue | ] [ -- ] {argument}
     */
    public synchronized void init(String... args) {
        if (args == null){
            return;
        }
        try {
            boolean isParamsEnded = false;
            // With hasCommand, a first argument not starting with '-' is skipped as the command.
            // An empty first argument makes charAt throw, which is reported as
            // IllegalArgumentException.
            int start = hasCommand && args.length > 0 && args[0].charAt(0) != '-' ? 1 : 0;

            for (int i = start; i < args.length; i++) {
                // After the "--" marker, every argument is a default argument.
                if (!isParamsEnded && !isSingle(args[i])) {
                    if (args[i].equals("-h") || args[i].equals("-help") || args[i].equals("-?") || args[i].equals("--help")) {
                        printHelp();
                        // Help exits the JVM immediately, and no setter is invoked.
                        System.exit(0);
                    } else if (args[i].equals(optionPrefix + optionPrefix)) {
                        isParamsEnded = true;
                    } else if (!isParamsEnded && args[i].startsWith(optionPrefix)){
                        // Each option consumes the next argument as its value. An option in last
                        // position causes an index error, which is reported as
                        // IllegalArgumentException.
                        setValue(args[i], args[i + 1]);
                        i++;
                    } else {
                        addDefaultArgument(args[i]);
                    }
                } else {
                    addDefaultArgument(args[i]);
                }
            }
            // Setters run only after the whole line is parsed, so a parse error leaves every
            // target unchanged.
            invokeSetters();
        } catch (Exception e) {
            throw new IllegalArgumentException("Can not set value", e);
        } finally {
            // Collected values are dropped even on failure, so a later init starts empty.
            clearMethodDescriptors();
        }
    }

    private void addDefaultArgument(String value){
        if (setArguments == null) {
            throw new IllegalArgumentException("The default argument list is not supported");
        }
        setArguments.addValue(value);
    }

    private void setValue(String name, String value){
        String methName = ("set" + name.substring(optionPrefix.length())).toLowerCase();
        MethodDescriptor meth = methods.get(methName);
        if (meth == null) {
            throw new IllegalArgumentException("Unknown parameter:" + name);
        }
        // Repeated options accumulate values; converters built on SingleArgumentConverter use only
        // the first one.
        meth.addValue(value);
    }

    /**
     * Options that were not given have no values, so their setters are not called. HashMap order
     * means option setters run in no defined order, and setArguments always runs last.
     */
    private void invokeSetters() throws Exception {
        for (String methName : methods.keySet()) {
            MethodDescriptor meth = methods.get(methName);
            meth.invoke(); // just invoke, and each method is now decide for himself.
        }

        if (setArguments != null){
            setArguments.invoke();
        }
    }

    private void clearMethodDescriptors(){
        for (String methName : methods.keySet()) {
            MethodDescriptor meth = methods.get(methName);
            meth.clear();
        }

        if (setArguments != null){
            setArguments.clear();
        }
    }
}

package com.sun.tck.me.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A command prompt over the public methods of the given objects: each line is a method name and
 * its words. A method takes no parameter, the words (String[]), the first word (String), or an
 * object made from the words joined as hex bytes (a class with a byte[] constructor, such as an
 * APDU). Lines come from the -script file, else from the console; "exit" ends. The -batch option
 * tells the tool to ask the user nothing.
 */
public class CommandLine {

    private final Object[] targets;
    private boolean batch;
    private File script;

    public CommandLine(Object... targets) {
        this.targets = targets;
    }

    public void setBatch(boolean batch) {
        this.batch = batch;
    }

    public boolean isBatch() {
        return batch;
    }

    public void setScript(File script) {
        this.script = script;
    }

    public void run() throws Exception {
        BufferedReader in = (script != null) ? new BufferedReader(new FileReader(script))
                : User.console();
        try {
            String line;
            while ((line = readLine(in)) != null && !line.trim().equals("exit")) {
                String[] words = line.trim().split("\\s+");
                if (words[0].length() > 0) {
                    try {
                        System.out.println(execute(words[0], Arrays.copyOfRange(words, 1, words.length)));
                    } catch (InvocationTargetException e) {
                        System.out.println("ERROR: " + e.getCause());
                    } catch (Exception e) {
                        System.out.println("ERROR: " + e);
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    private String readLine(BufferedReader in) throws Exception {
        if (script == null) {
            System.out.print("> ");
            System.out.flush();
        }
        return in.readLine();
    }

    /** Calls the first method of that name whose parameter the words can give. */
    public Object execute(String name, String[] words) throws Exception {
        for (Object target : targets) {
            for (Method method : target.getClass().getMethods()) {
                Class[] params = method.getParameterTypes();
                if (!method.getName().equalsIgnoreCase(name) || params.length > 1) {
                    continue;
                }
                if (params.length == 0) {
                    return method.invoke(target);
                } else if (params[0] == String[].class) {
                    return method.invoke(target, (Object) words);
                } else if (params[0] == String.class) {
                    return method.invoke(target, words.length > 0 ? words[0] : null);
                }
                try {
                    Object arg = params[0].getConstructor(byte[].class).newInstance(Utils.parse(String.join("", words)));
                    return method.invoke(target, arg);
                } catch (NoSuchMethodException e) {
                    // not a parameter made from bytes: look further
                }
            }
        }
        throw new IllegalArgumentException("Unknown command: " + name);
    }
}

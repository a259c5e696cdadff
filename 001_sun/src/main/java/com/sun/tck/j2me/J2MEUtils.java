package com.sun.tck.j2me;

import com.sun.javatest.TestEnvironment;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * test util class
 */
public class J2MEUtils {

    //
    // Utility methods
    //
    
    private static final int MAX_TRACE_LENGTH = 1000;
    
    /**
     * Returns String containing more or less detailed trace of the Throwable
     */
    public static String getTrace(Throwable t) {
        // A null Throwable gives null, not an empty string.
        if (t == null) {
            return null;
        }
        StringBuffer retVal = new StringBuffer();
        retVal.append(t.toString());
        retVal.append('\n');
        int count = 0;
        String pref = "\tat ";
        // The cap counts stack frames but is checked only before each throwable in the cause
        // chain, so one long trace can run past MAX_TRACE_LENGTH. The loop ends when the chain has
        // no further cause.
        while (count < MAX_TRACE_LENGTH && t != null) {
            StackTraceElement[] list = t.getStackTrace();
            for (int i=0; i<list.length; i++) {
                retVal.append(pref); 
                retVal.append(list[i].toString());
                retVal.append('\n');
                count++;
            }
            if((t = t.getCause()) != null) {
                retVal.append(" Caused by ").append(t.toString());
               
                // Each nested cause is indented one tab deeper than the one before it.
                pref = "\t" + pref;
            }
        }
        return retVal.toString();
    }
    
    /**
     * This method is used to get a boolean value out of the environment.  If
     * the key is not found or there is an error getting the value then the 
     * default values is returned.  
     * 
     * @param env   The test environment to get the value out of.
     * @param name  the name of the environment property to look for.
     * @param defaultValue value to return if this key is not present in the 
     * environment.
     */
    public static boolean getBooleanFromEnv(TestEnvironment env, String name, 
            boolean defaultValue) {
        boolean value = defaultValue;
        try {
            String[] envData = env.lookup(name);
            // Only a single-token value is used; missing or multi-token values keep the default.
            // Any token other than "true" (case ignored) gives false, not the default.
            if(envData != null && envData.length == 1) {
                value = Boolean.valueOf(envData[0]);
            }
        } catch(TestEnvironment.Fault tef) {
            // NOP - the value was not found.  return the default.
        }
        
        return value;
    }
    
        /**
     * This method is used to get a int value out of the environment.  
     * If the key is not found or there is an error getting the value then the 
     * default value is returned.
     * 
     * @param env   The test environment to get the value out of.
     * @param name  the name of the environment property to look for.
     * @param defaultValue value to return if this key is not present in the 
     * environment.
     */
    public static int getIntFromEnv(TestEnvironment env, String name, 
            int defaultValue) {
        String[] envData = null;
        int n = defaultValue;
        try {
            envData = env.lookup(name);
            if ( envData != null &&  envData.length == 1) {
                // A non-numeric value such as "10s" throws NumberFormatException, which is caught
                // below, so the default is kept.
                n = Integer.parseInt(envData[0]);
            } 
        } catch(java.lang.NumberFormatException nfe) {
            // NOP - the value is not a number.  return the default.
        } catch(TestEnvironment.Fault tef){
            // NOP - the value was not found.  return the default.
        }
        
        return n;
    }
    
    /**
     * Gets the absolutepath of the jarfile finded in the environment (By property name: key)
     * @param env   The test environment to get the value out of.
     * @param key  the name of the environment property to look for.
     */
    public static String getJarNameFromEnv(TestEnvironment env, String key) throws TestEnvironment.Fault, 
                                                                                   IllegalArgumentException, 
                                                                                   NullPointerException {
        File file = getJarFromEnv(env, key);
        
        if(file == null) {
            return null;
        }
        
        return file.getAbsolutePath();
    }
    
    /**
     * Gets the File object that associates with property name: key.
     * @param env   The test environment to get the value out of.
     * @param key  the name of the environment property to look for.
     */    
    public static File getJarFromEnv(TestEnvironment env, String key) throws TestEnvironment.Fault, 
                                                                             IllegalArgumentException, 
                                                                             NullPointerException {
        String[] envData = env.lookup(key);
        // A missing or empty value is reported as NullPointerException. Only the first token is
        // used as the file name.
        if (envData == null || envData.length == 0) {
            throw new NullPointerException();
        }
        String jarName = envData[0];
        File f = new File(jarName);
       
        // Directories and paths that do not exist or cannot be read are rejected, with the name as
        // the message.
        if(!fileExistsAndReadable(f)) {
            throw new IllegalArgumentException(jarName);
        }
        return f;
    }  
        
    private static boolean fileExistsAndReadable(File file) {
        // canRead is false for a missing file, so this also covers existence.
        return file != null && !file.isDirectory() && file.canRead();
    }
    
    /**
     * Splits the first token of the value on the platform path separator into file URLs. Empty,
     * unreadable and directory entries are skipped silently. Example on Unix: "a.jar::b.jar" with
     * only a.jar readable gives one URL. If nothing is left, IllegalArgumentException carries the
     * whole path.
     */
    public static List<URL> getPathFromEnv(TestEnvironment env, String key) throws TestEnvironment.Fault, 
                                                                                   IllegalArgumentException, 
                                                                                   NullPointerException {

        ArrayList<URL> retVal = new ArrayList<URL>();
        String[] envData = null; 
       
        envData = env.lookup(key);

        if(envData == null || envData.length == 0) {
            throw new NullPointerException();
        }
        
        String path = envData[0];
        for(String entry : path.split(File.pathSeparator)) {
            if((entry != null) && !(entry.equals(""))) {
                try {
                    File f = new File(entry);
                    if (fileExistsAndReadable(f)) {
                        retVal.add(new File(entry).toURI().toURL());
                    }
                } catch(Exception e) {;}
            }
        }
        if(retVal.size() == 0) {
            throw new IllegalArgumentException(path);
        }
        return retVal;
    }
    
    /**
     * This method is used to get the host address in the form suitable for URI.
     * IPv6 addresses must be placed in square brackets.
     */
    public static String getURLFmtAddress(String addr) {
        // Any colon marks the address as IPv6, unless it already starts with '['. Example: "::1"
        // becomes "[::1]", while "[::1]" and "host" are unchanged.
        if (addr != null && addr.indexOf(':') != -1 && addr.indexOf('[') != 0) {
            addr = "[" + addr + "]";
        }
        
        return addr;
    }
    /**
     * Maps a parameter type name to its Class; primitive types, String and
     * String[] are resolved directly, other names via Class.forName.
     */
    
    public static Class getParamClass(String name) throws Exception {
        if(name.equals("int")) {
            return java.lang.Integer.TYPE;
        } else if(name.equals("long")) {
            return java.lang.Long.TYPE;
        } else if(name.equals("short")) {
            return java.lang.Short.TYPE;
        } else if(name.equals("byte")) {
            return java.lang.Byte.TYPE;
        } else if(name.equals("boolean")) {
            return java.lang.Boolean.TYPE;
        } else if(name.equals("char")) {
            return java.lang.Character.TYPE;
        } else if(name.equals("float")) {
            return java.lang.Float.TYPE;
        } else if(name.equals("double")) {
            return java.lang.Double.TYPE;
        } else if(name.equals("String")) {
            return String.class;
        } else if(name.equals("String[]")) {
            return String[].class;
        }
        // Apart from "String", names must be fully qualified for Class.forName to find them. An
        // unknown name throws ClassNotFoundException.
        return Class.forName(name);
    }
}

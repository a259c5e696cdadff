/*
 * Holds shared string constants: key names such as the package prefix, AID and output directory,
 * script and test prefixes, and the doTest method name.
 */
package com.sun.tck.jc.internal;

/**
 * Contains common constants definitions
 */

public class Constants {
    
    public static final String PACKAGE_PREFIX_NAME = "test.packagePrefix";
    public static final String SCRIPT_PREFIX = "scripts.api";
    public static final String TEST_PREFIX = "tests.api";
    public static final String CLEAN_UP = "cleanUp";
    public static final String CLIENT_SOURCE = "client_source";
    public static final String MAP_NAME = "ProtocolMapFile";
    public static final String AID = "AID";
    
    public static final String OUTPUT_DIR = "OutputDir";
    public static final String JAVA = "java";
    public static final String DOTEST = "doTest";

    /**
     * These are the full and short names of the same applet class, so they must be changed
     * together.
     */
    public static final String DO_TEST_APPLET =
            "com.sun.javacard.cjck.applets.DoTestApplet";
    public static final String DO_TEST_APPLET_SHORT = "DoTestApplet";

}

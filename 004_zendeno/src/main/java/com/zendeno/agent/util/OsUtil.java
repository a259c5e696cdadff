package com.zendeno.agent.util;

public class OsUtil
{
    /**
     * Java 8 and older report a specification version of the form 1.x.
     */
    public static boolean isJava9OrLater()
    {
        return !System.getProperty("java.specification.version").startsWith("1.");
    }
}

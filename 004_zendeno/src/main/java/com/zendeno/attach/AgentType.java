package com.zendeno.attach;

/**
 * How an agent is loaded into a JVM: a JAR file with a Java agent, or a native library.
 */
public enum AgentType {
    JAVA, NATIVE
}

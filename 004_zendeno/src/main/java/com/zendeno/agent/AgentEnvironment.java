package com.zendeno.agent;

/**
 * Where the profiler's classes run from.
 */
public class AgentEnvironment
{
    /**
     * True when the classes come from a jar file, as in an installation, rather than from a
     * build's class folder.
     */
    public static boolean isLoadedFromJAR()
    {
        java.net.URL url = AgentEnvironment.class.getResource("AgentEnvironment.class");
        return url != null && "jar".equals(url.getProtocol());
    }
}

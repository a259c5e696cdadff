package com.zendeno.agent.util;

import java.io.File;

/**
 * The heap dump analysis of a snapshot is cached in a directory beside it: "a.jps" gets
 * "a.jps.analysis".
 */
public class AnalysisFiles
{
    public static boolean hasAnalysis(File snapshot)
    {
        return new File(snapshot.getAbsolutePath() + ".analysis").isDirectory();
    }
}

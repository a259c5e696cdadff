package com.zendeno.core.cpu;

/**
 * The options a snapshot is analysed with; the general settings hold the default ones.
 */
public class AnalysisOptions implements java.io.Serializable {
}

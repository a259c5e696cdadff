package com.zendeno.integrations.commands;

/**
 * What the call graph shows for a method the IDE picks.
 */
public enum AnalysisType {
    METHOD, BACKTRACES, CUMULATED_OUTGOING
}

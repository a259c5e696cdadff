package com.zendeno.integrations.commands;

import com.zendeno.integrations.data.MethodDescriptor;

/**
 * The IDE asks the profiler's call graph to select a method or open an analysis for it.
 */
@NeedsWindowActivation
public class ShowAnalysisCommand extends Command {
    @Serialize
    private AnalysisType analysisType;
    @Serialize
    private MethodDescriptor methodDescriptor;

    private ShowAnalysisCommand() {
    }

    public ShowAnalysisCommand(String sessionId, AnalysisType analysisType, MethodDescriptor methodDescriptor) {
        super(sessionId);
        this.analysisType = analysisType;
        this.methodDescriptor = methodDescriptor;
    }

    public AnalysisType getAnalysisType() {
        return analysisType;
    }

    public MethodDescriptor getMethodDescriptor() {
        return methodDescriptor;
    }
}

package com.zendeno.integrations.commands;

/**
 * The IDE asks the profiler to show one of its views.
 */
@NeedsWindowActivation
public class ShowFrontendWindowCommand extends Command {
    @Serialize
    private FrontendViewKey frontendViewKey;

    private ShowFrontendWindowCommand() {
    }

    public ShowFrontendWindowCommand(String sessionId, FrontendViewKey frontendViewKey) {
        super(sessionId);
        this.frontendViewKey = frontendViewKey;
    }

    public FrontendViewKey getFrontendViewKey() {
        return frontendViewKey;
    }
}

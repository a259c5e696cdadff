package com.zendeno.integrations.commands;

import java.io.File;

/**
 * The profiler hands a saved HPROF snapshot to the IDE, which opens a session for it.
 */
public class CreateHprofSessionCommand extends Command {
    @Serialize
    private File file;
    @Serialize
    private boolean firstFlag;
    @Serialize
    private boolean secondFlag;

    private CreateHprofSessionCommand() {
    }

    public CreateHprofSessionCommand(String sessionId, File file, boolean firstFlag, boolean secondFlag) {
        super(sessionId);
        this.file = file;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }

    public File getFile() {
        return file;
    }

    public boolean isFirstFlag() {
        return firstFlag;
    }

    public boolean isSecondFlag() {
        return secondFlag;
    }
}

package com.zendeno.core.comm.request;

import com.zendeno.agent.comm.RequestParameters;

/**
 * The parameters of the agent command of the same name: the probe whose data is recorded or no
 * longer recorded.
 */
public class ProbeRecordingParams implements RequestParameters {
    private final String probeName;
    private final boolean recording;

    public ProbeRecordingParams(String probeName, boolean recording) {
        this.probeName = probeName;
        this.recording = recording;
    }
}

package com.zendeno.agent.probe;

/**
 * A probe that the agent runs: its id, its name, and whether it records a payload and under
 * which name.
 */
public class ProbeInfo implements java.io.Serializable {
    private final String id;
    private final String name;
    private final String payloadName;

    public ProbeInfo(String id, String name, String payloadName) {
        this.id = id;
        this.name = name;
        this.payloadName = payloadName;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return whether the probe records no times; the agent's probes all record them
     */
    public boolean isUntimed() {
        return false;
    }

    public boolean isPayload() {
        return payloadName != null;
    }

    public String getPayloadName() {
        return payloadName;
    }
}

package com.zendeno.integrations.commands;

/**
 * The protocol version the profiler offers; 0 refuses the connection.
 */
@Serialize
public class InitData {
    @Serialize
    private int protocolVersion;

    private InitData() {
    }

    public InitData(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }
}

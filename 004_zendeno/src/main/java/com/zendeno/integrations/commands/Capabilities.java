/*
 * A holder for the IDE's process id and three flags that say whether it can show source, show
 * bytecode and handle data requests. All four fields are marked for serialization and are set only
 * by the full constructor.
 */
package com.zendeno.integrations.commands;

/**
 * What the IDE side offers, sent in the handshake.
 */
@Serialize
public class Capabilities {
    @Serialize
    private int idePid;
    @Serialize
    private boolean sourceNavigation;
    @Serialize
    private boolean bytecodeNavigation;
    @Serialize
    private boolean dataHandler;

    /**
     * With no arguments the process id stays 0 and all flags stay false.
     */
    public Capabilities() {
    }

    public Capabilities(int idePid, boolean sourceNavigation, boolean bytecodeNavigation, boolean dataHandler) {
        this.idePid = idePid;
        this.sourceNavigation = sourceNavigation;
        this.bytecodeNavigation = bytecodeNavigation;
        this.dataHandler = dataHandler;
    }

    public int getIdePid() {
        return idePid;
    }

    public boolean isSourceNavigation() {
        return sourceNavigation;
    }

    public boolean isBytecodeNavigation() {
        return bytecodeNavigation;
    }

    public boolean isDataHandler() {
        return dataHandler;
    }
}

package com.zendeno.config.monitor;

/**
 * The thresholds above which blocking and waiting monitor events are recorded, in ms.
 */
public class MonitorSettings {
    private int blockingThreshold = 10;
    private int waitingThreshold = 100;

    public int getBlockingThreshold() {
        return blockingThreshold;
    }

    public void setBlockingThreshold(int blockingThreshold) {
        this.blockingThreshold = blockingThreshold;
    }

    public int getWaitingThreshold() {
        return waitingThreshold;
    }

    public void setWaitingThreshold(int waitingThreshold) {
        this.waitingThreshold = waitingThreshold;
    }
}

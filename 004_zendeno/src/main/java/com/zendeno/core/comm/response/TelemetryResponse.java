/*
 * Holds one immutable telemetry sample: three heap sizes as longs and two counts as ints, each set
 * once by the constructor and read through plain getters.
 */
package com.zendeno.core.comm.response;

/**
 * One sample of the profiled JVM's telemetries: heap, threads and loaded classes.
 */
public class TelemetryResponse extends DataResponse {
    /**
     * The three heap values are stored independently, and nothing here checks any order among
     * used, committed and max.
     */
    private final long heapUsed;
    private final long heapCommitted;
    private final long heapMax;
    /**
     * The thread and class counts are ints, while the heap sizes are longs.
     */
    private final int threadCount;
    private final int classCount;

    public TelemetryResponse(long heapUsed, long heapCommitted, long heapMax, int threadCount,
            int classCount) {
        this.heapUsed = heapUsed;
        this.heapCommitted = heapCommitted;
        this.heapMax = heapMax;
        this.threadCount = threadCount;
        this.classCount = classCount;
    }

    public long getHeapUsed() {
        return heapUsed;
    }

    public long getHeapCommitted() {
        return heapCommitted;
    }

    public long getHeapMax() {
        return heapMax;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public int getClassCount() {
        return classCount;
    }
}

package com.zendeno.frontend;

import com.zendeno.core.comm.response.CountedResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the window's background jobs, and keeps the refresh intervals the agent asks for.
 */
public class Scheduler {
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "frontend job");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Class<? extends CountedResponse>, Integer> agentIntervals = new HashMap<>();

    public void execute(Runnable job) {
        executor.execute(job);
    }

    public synchronized void setAgentInterval(Class<? extends CountedResponse> type, int interval) {
        agentIntervals.put(type, interval);
    }

    /**
     * @return the largest interval the agent asked for these responses, or null if it asked for
     *         none
     */
    @SafeVarargs
    public final synchronized Integer getAgentInterval(Class<? extends CountedResponse>... types) {
        Integer result = null;
        for (Class<? extends CountedResponse> type : types) {
            Integer interval = agentIntervals.get(type);
            if (interval != null && (result == null || interval > result)) {
                result = interval;
            }
        }
        return result;
    }
}

package com.zendeno.frontend;

import com.zendeno.core.comm.response.CountedResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the window's background jobs.
 */
public class Scheduler {
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "frontend job");
        thread.setDaemon(true);
        return thread;
    });

    public void execute(Runnable job) {
        executor.execute(job);
    }

    /**
     * @return the largest interval the agent asked for these responses; null, since the agent asks
     *         for none and the session's interval holds
     */
    @SafeVarargs
    public final Integer getAgentInterval(Class<? extends CountedResponse>... types) {
        return null;
    }
}

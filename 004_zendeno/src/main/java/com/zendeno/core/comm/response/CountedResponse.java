package com.zendeno.core.comm.response;

/**
 * A response that reports how many events the agent counted for it; the frontend slows its
 * refreshes down when the count is large.
 */
public class CountedResponse extends DataResponse {
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}

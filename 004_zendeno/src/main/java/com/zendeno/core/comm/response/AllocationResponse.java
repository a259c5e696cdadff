package com.zendeno.core.comm.response;

/**
 * The agent's answer to an allocation Allocation request; its count throttles the refresh.
 */
public class AllocationResponse extends CountedResponse {
}

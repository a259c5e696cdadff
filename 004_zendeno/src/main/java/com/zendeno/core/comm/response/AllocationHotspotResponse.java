package com.zendeno.core.comm.response;

/**
 * The agent's answer to an allocation AllocationHotspot request; its count throttles the refresh.
 */
public class AllocationHotspotResponse extends CountedResponse {
}

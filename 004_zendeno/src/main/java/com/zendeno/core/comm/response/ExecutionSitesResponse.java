package com.zendeno.core.comm.response;

/**
 * The agent's answer to an execution sites request.
 */
public class ExecutionSitesResponse extends DataResponse {
}

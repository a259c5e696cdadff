package com.zendeno.core.comm.request;

/**
 * How the data of a request is captured; a view context hands it on to its requests.
 */
public class CaptureSettings implements java.io.Serializable {
}

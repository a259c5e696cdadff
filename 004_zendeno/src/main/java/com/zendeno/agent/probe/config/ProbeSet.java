package com.zendeno.agent.probe.config;

/**
 * The probes whose data a call tree request covers.
 */
public class ProbeSet implements java.io.Serializable {
}

package com.zendeno.agent.comm;

import java.io.Serializable;

/**
 * The parameters of a command sent to the profiling agent. The connection writes the fields of
 * an implementing class as named values.
 */
public interface RequestParameters extends Serializable {
}

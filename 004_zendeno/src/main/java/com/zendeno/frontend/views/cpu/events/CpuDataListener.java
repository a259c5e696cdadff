package com.zendeno.frontend.views.cpu.events;

import java.util.EventListener;

/**
 * The kind of listener that a view subscribes to the CPU data of a session with.
 */
public interface CpuDataListener extends EventListener {
}

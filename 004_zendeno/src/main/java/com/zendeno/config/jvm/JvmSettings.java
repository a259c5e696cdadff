package com.zendeno.config.jvm;

import java.util.ArrayList;
import java.util.List;

/**
 * The JVMs the profiler knows, as the IDE adds them.
 */
public class JvmSettings {
    private final List<JvmInstallation> installations = new ArrayList<>();

    public List<JvmInstallation> getInstallations() {
        return installations;
    }
}

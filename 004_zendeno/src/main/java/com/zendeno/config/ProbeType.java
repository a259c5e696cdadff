package com.zendeno.config;

/**
 * The probes the profiler knows by id, in the order they are listed. The agent stand-in runs no
 * probes, so none is known; probes the agent reports under other ids are listed after them.
 */
public enum ProbeType {
    ;

    private final String id;
    private final ProbeCategory category;
    private final boolean builtIn;

    ProbeType(String id, ProbeCategory category, boolean builtIn) {
        this.id = id;
        this.category = category;
        this.builtIn = builtIn;
    }

    /**
     * @return the probe type with this id, or null
     */
    public static ProbeType forId(String id) {
        for (ProbeType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public ProbeCategory getCategory() {
        return category;
    }

    public boolean isBuiltIn() {
        return builtIn;
    }
}

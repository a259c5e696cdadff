/*
 * Holds the recorded data in five final containers, each created empty along with the object. The
 * getters hand out the containers themselves, not copies, so callers fill and read them in place
 * and share their state with anything else holding this object.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.response.counts.ObjectCounts;
import com.zendeno.core.util.collections.LongHashMap;
import com.zendeno.core.util.collections.LongMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The recorded objects the agent reported: classes by id, objects, clusters and their counts.
 * Empty while nothing is recorded.
 */
public class MemoryData implements Serializable {
    /**
     * Class entries keyed by a primitive long rather than a boxed key.
     */
    private final LongMap<ClassInfo> classMap = new LongHashMap<>();
    /**
     * Values are typed as Object, so readers must cast them to whatever was put in.
     */
    private final Map<Long, Object> objectMap = new HashMap<>();
    private final Map<Long, Object> clusterMap = new HashMap<>();
    /**
     * New and living objects are counted in two separate ObjectCounts instances.
     */
    private final ObjectCounts newObjectCounts = new ObjectCounts();
    private final ObjectCounts livingObjectCounts = new ObjectCounts();

    public LongMap<ClassInfo> getClassMap() {
        return classMap;
    }

    public Map<Long, Object> getObjectMap() {
        return objectMap;
    }

    public Map<Long, Object> getClusterMap() {
        return clusterMap;
    }

    public ObjectCounts getNewObjectCounts() {
        return newObjectCounts;
    }

    public ObjectCounts getLivingObjectCounts() {
        return livingObjectCounts;
    }
}

package com.zendeno.core.comm.impl;

import com.zendeno.core.comm.response.DataResponse;
import com.zendeno.core.comm.response.LoadInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a snapshot file holds: the profiled program, the last response of each kind that the
 * agent sent, and the recorded call trees.
 */
public class SnapshotData implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String MAGIC = "ZendeNo snapshot 1";
    /** The classes that a snapshot file may hold; all others are refused while reading. */
    private static final ObjectInputFilter CLASS_FILTER = ObjectInputFilter.Config.createFilter(
            "com.zendeno.**;java.lang.*;java.util.*;java.time.*;java.math.*;!*");

    final LoadInfo loadInfo;
    final long startTime;
    final Map<Class<? extends DataResponse>, DataResponse> latest;
    /**
     * The call trees in the agent's form: the CPU call tree under each thread state's name, the
     * allocation call tree under {@link #ALLOCATIONS}.
     */
    final Map<String, String> trees;
    static final String ALLOCATIONS = "ALLOCATIONS";

    SnapshotData(LoadInfo loadInfo, long startTime, Map<Class<? extends DataResponse>, DataResponse> latest,
            Map<String, String> trees) {
        this.loadInfo = loadInfo;
        this.startTime = startTime;
        this.latest = new LinkedHashMap<>(latest);
        this.trees = new HashMap<>(trees);
    }

    void write(File file) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeUTF(MAGIC);
            out.writeObject(this);
        }
    }

    /**
     * @throws IOException if the file is no snapshot or is damaged
     */
    static SnapshotData read(File file) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            in.setObjectInputFilter(CLASS_FILTER);
            if (!MAGIC.equals(in.readUTF())) {
                throw new IOException("not a snapshot file: " + file);
            }
            return (SnapshotData)in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("damaged snapshot file: " + file, e);
        }
    }
}

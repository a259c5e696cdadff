package com.zendeno.agent.sampler;

import com.zendeno.agent.comm.RequestParameters;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The compiled telemetry scripts that the agent runs, with their class files.
 */
public class ScriptTelemetriesRequest implements RequestParameters {
    private final List<Script> scripts = new ArrayList<>();

    public List<Script> getScripts() {
        return scripts;
    }

    /**
     * One script: its class, the bytes of its class files, and the telemetry line it feeds.
     */
    public static class Script implements Serializable {
        private final String className;
        private final byte[][] classFiles;
        private final String group;
        private final String lineName;

        public Script(String className, File[] classFiles, String group, String lineName) throws IOException {
            this.className = className;
            this.classFiles = readAll(classFiles);
            this.group = group;
            this.lineName = lineName;
        }
    }

    /**
     * @return the bytes of each file
     */
    public static byte[][] readAll(File[] files) throws IOException {
        byte[][] bytes = new byte[files.length][];
        for (int i = 0; i < files.length; i++) {
            bytes[i] = Files.readAllBytes(files[i].toPath());
        }
        return bytes;
    }
}

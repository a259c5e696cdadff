package com.zendeno.agent.complexity;

import com.zendeno.agent.comm.RequestParameters;
import com.zendeno.agent.sampler.ScriptTelemetriesRequest;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The compiled complexity scripts that the agent runs, with their class files.
 */
public class ComplexityMethodsRequest implements RequestParameters {
    private final List<Method> methods = new ArrayList<>();

    public List<Method> getMethods() {
        return methods;
    }

    /**
     * One complexity script: its class, the bytes of its class files, its name, description and
     * the parameter it measures.
     */
    public static class Method implements Serializable {
        private final String className;
        private final byte[][] classFiles;
        private final String name;
        private final String description;
        private final String parameter;

        public Method(String className, File[] classFiles, String name, String description, String parameter)
                throws IOException {
            this.className = className;
            this.classFiles = ScriptTelemetriesRequest.readAll(classFiles);
            this.name = name;
            this.description = description;
            this.parameter = parameter;
        }
    }
}

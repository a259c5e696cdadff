/*
 * Holds one complexity method's name, description, parameter and script method. All four are fixed
 * at construction and are only read back through the getters.
 */
package com.zendeno.config.complexity;

import com.zendeno.config.method.ComplexityScriptMethod;

/**
 * A method whose call complexity the agent records, with the script that computes it.
 */
public class ComplexityMethod {
    private final String name;
    private final String description;
    private final String parameter;
    /**
     * The script that computes the value; its isValid is false when its class name is empty.
     */
    private final ComplexityScriptMethod scriptMethod;

    public ComplexityMethod(String name, String description, String parameter, ComplexityScriptMethod scriptMethod) {
        this.name = name;
        this.description = description;
        this.parameter = parameter;
        this.scriptMethod = scriptMethod;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getParameter() {
        return parameter;
    }

    public ComplexityScriptMethod getScriptMethod() {
        return scriptMethod;
    }
}

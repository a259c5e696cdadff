package com.zendeno.config.complexity;

import java.util.ArrayList;
import java.util.List;

/**
 * The complexity methods of a session.
 */
public class ComplexitySettings {
    private final List<ComplexityMethod> methods = new ArrayList<>();

    public List<ComplexityMethod> getMethods() {
        return methods;
    }
}

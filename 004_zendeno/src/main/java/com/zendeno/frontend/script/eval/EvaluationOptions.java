package com.zendeno.frontend.script.eval;

/**
 * How an expression is evaluated in the profiled JVM.
 */
public class EvaluationOptions {
    /**
     * @param asString whether the result is given as text
     */
    public EvaluationOptions(boolean asString) {
    }
}

package com.zendeno.core.comm;

import com.zendeno.frontend.script.eval.EvaluationOptions;

import java.util.List;

/**
 * Evaluates an expression in the profiled JVM.
 */
public interface ScriptEvaluator {
    /**
     * @return the values of the expression
     */
    List<Object> evaluate(String expression);

    /**
     * @return the value of the expression as text
     */
    String evaluateToString(String expression, EvaluationOptions options);
}

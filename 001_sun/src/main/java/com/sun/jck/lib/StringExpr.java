/*
 * Holds a string literal that evaluates to itself; toString wraps it in double quotes without
 * escaping any quotes it contains.
 */
package com.sun.jck.lib;

import com.sun.javatest.TestEnvironment;

/**
 * A string literal expression.
 */
class StringExpr extends Expr
{
    StringExpr(String value)
    {
        this.value = value;
    }

    public String eval(TestEnvironment e) throws Fault
    {
        return value;
    }

    int precedence()
    {
        return 6;
    }

    public String toString()
    {
        return '"' + value + '"';
    }

    private String value;
}

/*
 * Holds an integer literal as text and returns it unchanged on evaluation, with no parsing or
 * range check.
 */
package com.sun.jck.lib;

import com.sun.javatest.TestEnvironment;

/**
 * An exact integer literal expression.
 */
class NumberExpr extends Expr
{
    NumberExpr(String value)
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
        return value;
    }

    private String value;
}

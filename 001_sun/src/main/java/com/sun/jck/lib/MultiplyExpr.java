/*
 * Multiplies the integer values of both operands and returns the product as a decimal string, so 6
 * and 7 give "42"; its precedence of 5 matches remainder.
 */
package com.sun.jck.lib;

import com.sun.javatest.TestEnvironment;

/**
 * A multiplication expression.
 */
class MultiplyExpr extends BinaryExpr
{
    MultiplyExpr(Expr left, Expr right)
    {
        super(left, right);
    }

    public String eval(TestEnvironment e) throws Fault
    {
        return String.valueOf(left.evalInt(e) * right.evalInt(e));
    }

    int precedence()
    {
        return 5;
    }

    public String toString()
    {
        return ("`" + left + "*" + right + "'");
    }
}

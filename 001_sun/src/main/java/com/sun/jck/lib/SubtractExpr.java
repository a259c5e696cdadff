/*
 * Subtracts the right operand's integer value from the left's, so 10 and 3 give "7"; its
 * precedence of 4 binds looser than multiplication.
 */
package com.sun.jck.lib;

import com.sun.javatest.TestEnvironment;

/**
 * A subtraction expression.
 */
class SubtractExpr extends BinaryExpr
{
    SubtractExpr(Expr left, Expr right)
    {
        super(left, right);
    }

    public String eval(TestEnvironment e) throws Fault
    {
        return String.valueOf(left.evalInt(e) - right.evalInt(e));
    }

    int precedence()
    {
        return 4;
    }

    public String toString()
    {
        return ("`" + left + "-" + right + "'");
    }
}

/*
 * Returns the remainder of the left operand's integer value divided by the right's, using Java's
 * %, so -7 and 3 give "-1".
 */
package com.sun.jck.lib;

import com.sun.javatest.TestEnvironment;

/**
 * A remainder (modulus) expression.
 */
class RemainderExpr extends BinaryExpr
{
    RemainderExpr(Expr left, Expr right)
    {
        super(left, right);
    }

    public String eval(TestEnvironment e) throws Fault
    {
        return String.valueOf(left.evalInt(e) % right.evalInt(e));
    }

    int precedence()
    {
        return 5;
    }

    public String toString()
    {
        return ("`" + left + "%" + right + "'");
    }
}

/*
 * Compares the operands' string values ignoring case and returns "true" when they differ, so "Yes"
 * against "yes" gives "false".
 */
package com.sun.jck.lib;

import com.sun.javatest.TestEnvironment;

/**
 * An inequality expression.
 */
class NotEqualExpr extends BinaryExpr
{
    NotEqualExpr(Expr left, Expr right)
    {
        super(left, right);
    }

    public String eval(TestEnvironment e) throws Fault
    {
        return String.valueOf (!left.eval(e).equalsIgnoreCase(right.eval(e)));
    }

    int precedence()
    {
        return 2;
    }

    public String toString()
    {
        return ("`" + left + "!=" + right + "'");
    }
}

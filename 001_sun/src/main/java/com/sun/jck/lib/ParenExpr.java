package com.sun.jck.lib;

import com.sun.javatest.TestEnvironment;

/**
 * A parenthesized expression.  Used to group sub-expressions on the basis
 * of maximum or altered precedence.
 */
class ParenExpr extends Expr
{
    ParenExpr(Expr expr)
    {
        this.expr = expr;
    }

    public String eval(TestEnvironment e) throws Fault
    {
        // Passes the inner value through. Grouping only affects parsing and toString.
        return expr.eval(e);
    }

    int precedence()
    {
        return 6;
    }

    public String toString()
    {
        return "(" + expr + ")";
    }

    private Expr expr;
}

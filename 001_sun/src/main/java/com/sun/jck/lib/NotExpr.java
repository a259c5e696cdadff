/*
 * Evaluates its operand as a boolean and returns the opposite as "true" or "false", at the highest
 * precedence, 6.
 */
package com.sun.jck.lib;

import com.sun.javatest.TestEnvironment;

/**
 * A Boolean negation expression.
 */
class NotExpr extends Expr
{
    NotExpr(Expr expr)
    {
        this.expr = expr;
    }

    public String eval(TestEnvironment e) throws Fault
    {
        return String.valueOf (!expr.evalBoolean(e));
    }

    int precedence()
    {
        return 6;
    }

    public String toString()
    {
        return "!" + expr;
    }

    private Expr expr;
}

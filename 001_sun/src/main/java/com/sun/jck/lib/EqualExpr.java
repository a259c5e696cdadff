/*
 * Compares the two operands' string values ignoring case and returns "true" or "false"; precedence
 * 2 binds looser than the relational operators' 3.
 */
package com.sun.jck.lib;

import com.sun.javatest.TestEnvironment;

class EqualExpr extends BinaryExpr {
    EqualExpr(Expr left, Expr right) {
	super(left, right);
    }

    @Override
    public String eval(TestEnvironment e) throws Fault {
	return String.valueOf(left.eval(e).equalsIgnoreCase(right.eval(e)));
    }
    
    @Override
    int precedence() {
	return 2;
    }
    
    @Override
    public String toString() {
        return "`" + left + "==" + right + "'";
    }
}

/*
 * Compares both operands as integers and returns "true" when the left is at least the right, so 5
 * and 5 give "true".
 */
package com.sun.jck.lib;

import com.sun.javatest.TestEnvironment;

class GreaterEqualExpr extends BinaryExpr {
    GreaterEqualExpr(Expr left, Expr right) {
	super(left, right);
    }

    @Override
    public String eval(TestEnvironment e) throws Fault {
	return String.valueOf(left.evalInt(e) >= right.evalInt(e));
    }
    
    @Override
    int precedence() {
	return 3;
    }
    
    @Override
    public String toString() {
        return "`" + left + ">=" + right + "'";
    }
}

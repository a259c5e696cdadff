/*
 * Adds the integer values of the two subexpressions and returns the sum as a decimal string, so
 * operands 2 and 3 give "5".
 */
package com.sun.jck.lib;

import com.sun.javatest.TestEnvironment;

class AddExpr extends BinaryExpr {
    AddExpr(Expr left, Expr right) {
	super(left, right);
    }

    @Override
    public String eval(TestEnvironment e) throws Fault {
	return String.valueOf(left.evalInt(e) + right.evalInt(e));
    }
    
    @Override
    int precedence() {
	return 4;	// *,/,% > +,-
    }
    
    @Override
    public String toString() {
        return "`" + left + "+" + right + "'";
    }
}

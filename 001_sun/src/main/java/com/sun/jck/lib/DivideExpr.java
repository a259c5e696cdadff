/*
 * Divides the left operand's integer value by the right's and returns the quotient as a string;
 * integer division truncates, so 7 and 2 give "3".
 */
package com.sun.jck.lib;

import com.sun.javatest.TestEnvironment;

class DivideExpr extends BinaryExpr {
    DivideExpr(Expr left, Expr right) {
	super(left, right);
    }

    @Override
    public String eval(TestEnvironment e) throws Fault {
	return String.valueOf(left.evalInt(e) / right.evalInt(e));
    }
    
    @Override
    int precedence() {
	return 5;
    }
    
    @Override
    public String toString() {
        return "`" + left + "/" + right + "'";
    }
}

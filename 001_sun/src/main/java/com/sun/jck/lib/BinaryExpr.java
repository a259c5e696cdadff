package com.sun.jck.lib;

/**
 * An expression of two operands; the subclass gives the operator.
 */
abstract class BinaryExpr extends Expr {
    protected final Expr left;
    protected final Expr right;

    BinaryExpr(Expr left, Expr right) {
        this.left = left;
        this.right = right;
    }
}

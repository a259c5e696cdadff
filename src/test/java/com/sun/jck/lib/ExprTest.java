/*
 * Parses selectIf expressions with Expr and evaluates them against a fixed TestEnvironment. Both
 * precedence and parse faults are checked.
 */
package com.sun.jck.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javatest.TestEnvironment;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** A test's selectIf, evaluated against the environment as the script does. */
class ExprTest {

    /**
     * Every value is a string, and arithmetic and comparison read them as numbers or booleans.
     */
    private final TestEnvironment env = new TestEnvironment("env",
            Map.of("bundle_size", "4", "product", "install", "int_support", "true"));

    @Test
    void operatorsBindByPrecedence() throws Exception {
        // Multiplication binds first: 4 + (2 * 3) gives 10.
        assertTrue(Expr.parse("bundle_size + 2 * 3 == 10").evalBoolean(env));
        // Subtraction groups from the left: (10 - 4) - 4 gives 2, while right grouping would give
        // 10.
        assertEquals("2", Expr.parse("10 - 4 - 4").eval(env));
        assertEquals("18", Expr.parse("(bundle_size + 2) * 3").eval(env));
        // The comparison binds tighter than ==, so 8 > 7 gives true, and true == "true" holds.
        assertTrue(Expr.parse("bundle_size * 2 > 7 == int_support").evalBoolean(env));
        assertFalse(Expr.parse("!int_support").evalBoolean(env));
        assertTrue(Expr.parse("product != \"convert\"").evalBoolean(env));
    }

    @Test
    void aMalformedExpressionFails() {
        // A trailing operator, an unclosed parenthesis and two operands with no operator between
        // them all fail while parsing.
        assertThrows(Expr.Fault.class, () -> Expr.parse("bundle_size + "));
        assertThrows(Expr.Fault.class, () -> Expr.parse("(bundle_size == 4"));
        assertThrows(Expr.Fault.class, () -> Expr.parse("bundle_size 4"));
        // This parses, but it fails during eval because "install" is not a number.
        assertThrows(Expr.Fault.class, () -> Expr.parse("product + 1").eval(env));
    }
}

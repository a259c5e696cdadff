/*
 * Parses a selection expression into a tree of Expr nodes and evaluates it against a test
 * environment. The Parser constructor splits the text into tokens, then parse builds the tree by
 * precedence climbing, asking each operator's node class for its precedence. Evaluation yields a
 * string; evalInt and evalBoolean convert it and throw Fault when it does not fit.
 */
package com.sun.jck.lib;

import com.sun.javatest.TestEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * An expression over the test environment, as a test's selectIf gives it: names (looked up in the
 * environment), integers, "strings", parentheses, !, *, /, %, +, -, &gt;, &gt;=, == and !=. Each
 * operator binds as tightly as its class's precedence says; operators of one level group from the
 * left.
 */
public abstract class Expr {

    public static class Fault extends Exception {
        public Fault(String msg) {
            super(msg);
        }
    }

    /**
     * The whole text must be used up; leftover tokens, as in "a b" or "1)", are reported with the
     * first unused one.
     */
    public static Expr parse(String s) throws Fault {
        Parser p = new Parser(s);
        Expr e = p.parse(0);
        if (p.pos < p.tokens.size()) {
            throw new Fault(I18n.getString("expr.unexpected.token", p.tokens.get(p.pos), s));
        }
        return e;
    }

    public abstract String eval(TestEnvironment env) throws Fault;

    public int evalInt(TestEnvironment env) throws Fault {
        String v = eval(env);
        try {
            // Surrounding whitespace is ignored, so " 42 " gives 42; anything parseInt rejects,
            // including values past int range, becomes a Fault.
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new Fault(I18n.getString("expr.not.integer", this, v));
        }
    }

    public boolean evalBoolean(TestEnvironment env) throws Fault {
        String v = eval(env).trim();
        // Only true and false, in any case, are accepted; "1" or "yes" is a Fault, not false.
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(v);
        }
        throw new Fault(I18n.getString("expr.not.boolean", this, v));
    }

    /**
     * A higher value binds more tightly; parse compares it with minPrecedence.
     */
    abstract int precedence();

    private static class Parser {
        /**
         * Two-character operators come before their one-character prefixes, so ">=" is not split
         * into ">" and "=".
         */
        private static final String[] OPERATORS = {">=", "==", "!=", "(", ")", "!", "*", "/", "%", "+", "-", ">"};

        final List<String> tokens = new ArrayList<>();
        int pos;
        private final String text;

        Parser(String s) throws Fault {
            text = s;
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                int start = i;
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                } else if (c == '"') {
                    // The token keeps its quotes; with no escapes, the next quote ends it.
                    i = s.indexOf('"', i + 1);
                    if (i < 0) {
                        throw new Fault(I18n.getString("expr.unterminated.string", s));
                    }
                    i++;
                } else if (Character.isLetterOrDigit(c) || c == '_') {
                    // Dots are allowed so "a.b" is one name; "1.5" is also one token, which
                    // primary then rejects as a number.
                    while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
                        i++;
                    }
                } else {
                    for (String op : OPERATORS) {
                        if (s.startsWith(op, i)) {
                            i += op.length();
                            break;
                        }
                    }
                    // Nothing matched here, e.g. a lone "=" or "&".
                    if (i == start) {
                        throw new Fault(I18n.getString("expr.bad.character", String.valueOf(c), s));
                    }
                }
                tokens.add(s.substring(start, i));
            }
        }

        /** An expression whose operators bind at least as tightly as minPrecedence. */
        Expr parse(int minPrecedence) throws Fault {
            // probe is a throwaway node built only to learn the operator's precedence; a token
            // that is no binary operator, such as ")", ends the loop. The right side is parsed at
            // precedence + 1, so in a - b - c the inner call returns only b, giving (a - b) - c.
            Expr left = primary();
            while (pos < tokens.size()) {
                String op = tokens.get(pos);
                Expr probe = binary(op, left, left);
                if (probe == null || probe.precedence() < minPrecedence) {
                    break;
                }
                pos++;
                left = binary(op, left, parse(probe.precedence() + 1));
            }
            return left;
        }

        private Expr primary() throws Fault {
            // Reached on empty input or a dangling operator, as in "1 +".
            if (pos == tokens.size()) {
                throw new Fault(I18n.getString("expr.missing.operand", text));
            }
            String t = tokens.get(pos++);
            char c = t.charAt(0);
            if (t.equals("(")) {
                Expr e = parse(0);
                if (pos == tokens.size() || !tokens.get(pos++).equals(")")) {
                    throw new Fault(I18n.getString("expr.missing.paren", text));
                }
                return new ParenExpr(e);
            } else if (t.equals("!")) {
                // ! takes only a primary, so !a == b is (!a) == b.
                return new NotExpr(primary());
            } else if (c == '"') {
                return new StringExpr(t.substring(1, t.length() - 1));
            } else if (Character.isDigit(c)) {
                for (int i = 0; i < t.length(); i++) {
                    if (!Character.isDigit(t.charAt(i))) {
                        throw new Fault(I18n.getString("expr.bad.number", t, text));
                    }
                }
                return new NumberExpr(t);
            } else if (Character.isLetter(c) || c == '_') {
                return new NameExpr(t);
            }
            // An operator in operand position lands here, so there is no unary minus: "-1" is
            // rejected.
            throw new Fault(I18n.getString("expr.missing.operand", text));
        }

        /**
         * null means the token is not a binary operator; parse relies on it to stop.
         */
        private static Expr binary(String op, Expr l, Expr r) {
            switch (op) {
                case "*": return new MultiplyExpr(l, r);
                case "/": return new DivideExpr(l, r);
                case "%": return new RemainderExpr(l, r);
                case "+": return new AddExpr(l, r);
                case "-": return new SubtractExpr(l, r);
                case ">": return new GreaterExpr(l, r);
                case ">=": return new GreaterEqualExpr(l, r);
                case "==": return new EqualExpr(l, r);
                case "!=": return new NotEqualExpr(l, r);
                default: return null;
            }
        }
    }
}

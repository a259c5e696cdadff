/*
 * Stand-in for the test generator host (not available here): a filter over the items of test files.
 * The host asks accept for each test group; where getRelevant gives a filter for a part of it,
 * that filter decides on the part.
 */
package com.sun.tgxml.tools.filter.processors;

import com.sun.tgxml.tjtf.api.code.CodeSet;
import com.sun.tgxml.tjtf.api.code.SupportClass;
import com.sun.tgxml.tjtf.api.tests.Library;
import com.sun.tgxml.tjtf.api.tests.TestCase;
import com.sun.tgxml.tjtf.api.tests.TestGroup;

public abstract class FilterExpression {
    public abstract boolean accept(TestGroup tg);

    public abstract boolean accept(TestCase tc, TestGroup tg);

    public abstract boolean accept(Library lib);

    public abstract boolean accept(SupportClass cls, CodeSet cs);

    /** The filter for the test case; null when it needs no check. */
    public abstract FilterExpression getRelevant(TestCase tc);

    public abstract FilterExpression getRelevant(Library lib);

    public abstract FilterExpression getRelevant(SupportClass cls);
}

/*
 * Stand-in for the test generator host (not available here): the filter that accepts every item.
 */
package com.sun.tgxml.tools.filter.processors;

import com.sun.tgxml.tjtf.api.code.CodeSet;
import com.sun.tgxml.tjtf.api.code.SupportClass;
import com.sun.tgxml.tjtf.api.tests.Library;
import com.sun.tgxml.tjtf.api.tests.TestCase;
import com.sun.tgxml.tjtf.api.tests.TestGroup;

public class NodeTRUE extends FilterExpression {
    public boolean accept(TestGroup tg) { return true; }
    public boolean accept(TestCase tc, TestGroup tg) { return true; }
    public boolean accept(Library lib) { return true; }
    public boolean accept(SupportClass cls, CodeSet cs) { return true; }
    public FilterExpression getRelevant(TestCase tc) { return null; }
    public FilterExpression getRelevant(Library lib) { return null; }
    public FilterExpression getRelevant(SupportClass cls) { return null; }
}

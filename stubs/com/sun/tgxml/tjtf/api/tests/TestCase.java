/*
 * Stand-in for the test generator host (not available here): one test case of a test group.
 */
package com.sun.tgxml.tjtf.api.tests;

import com.sun.tgxml.tjtf.api.attributes.Attributes;
import com.sun.tgxml.tjtf.api.code.CodeSet;
import com.sun.tgxml.tjtf.api.code.TestCode;

public class TestCase extends TestItem {
    private final TestCode testCode;

    public TestCase(String id, Attributes attributes, CodeSet codeSet, TestCode testCode) {
        super(id, attributes, codeSet);
        this.testCode = testCode;
    }

    public TestCode getTestCode() {
        return testCode;
    }
}

/*
 * Stand-in for the test generator host (not available here): a test group, the unit of a test file:
 * its attributes, documentation, code and test cases.
 */
package com.sun.tgxml.tjtf.api.tests;

import com.sun.tgxml.tjtf.api.attributes.TestGroupAttributes;
import com.sun.tgxml.tjtf.api.code.CodeSet;
import com.sun.tgxml.tjtf.api.documentation.TestGroupDocumentation;

import java.util.ArrayList;

public class TestGroup extends TestItem {
    private final TestGroupDocumentation documentation;
    private final ArrayList testCases;

    public TestGroup(String id, TestGroupAttributes attributes, TestGroupDocumentation documentation,
                     CodeSet codeSet, ArrayList testCases) {
        super(id, attributes, codeSet);
        this.documentation = documentation;
        this.testCases = testCases;
    }

    public TestGroupAttributes getTGAttributes() {
        return (TestGroupAttributes) getAttributes();
    }

    public TestGroupDocumentation getTGDocumentation() {
        return documentation;
    }

    public ArrayList getTestCases() {
        return testCases;
    }
}

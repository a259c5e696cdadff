/*
 * Stand-in for the test generator host (not available here): the documentation of a test group: its
 * title and the package and class it tests.
 */
package com.sun.tgxml.tjtf.api.documentation;

import java.util.ArrayList;

public class TestGroupDocumentation extends Documentation {
    private final String title;
    private final String testedPackage;
    private final String testedClass;

    public TestGroupDocumentation(String title, String testedPackage, String testedClass, ArrayList authors) {
        super(authors);
        this.title = title;
        this.testedPackage = testedPackage;
        this.testedClass = testedClass;
    }

    public String getTitle() { return title; }
    public String getTestedPackage() { return testedPackage; }
    public String getTestedClass() { return testedClass; }
}

/*
 * Stand-in for the test generator host (not available here): a piece of Java source of a test item.
 */
package com.sun.tgxml.tjtf.api.code;

public class TestCode {
    private final String source;

    public TestCode(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}

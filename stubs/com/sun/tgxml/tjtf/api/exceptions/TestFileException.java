/*
 * Stand-in for the test generator host (not available here): a test file that cannot be read or emitted.
 */
package com.sun.tgxml.tjtf.api.exceptions;

public class TestFileException extends Exception {
    public TestFileException(String msg) {
        super(msg);
    }
}

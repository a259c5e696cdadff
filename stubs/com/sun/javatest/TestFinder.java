/*
 * Stand-in for the test harness (not available here): finds the tests below a folder.
 */
package com.sun.javatest;

import java.io.File;
import java.util.List;

public abstract class TestFinder {
    public static class Fault extends Exception {
        public Fault(String msg) {
            super(msg);
        }
    }

    private File root;

    /** The tests are looked for below the given root; the args choose how. */
    public void init(String[] args, File testSuiteRoot, TestEnvironment env) throws Fault {
        root = testSuiteRoot;
        decodeArgs(args);
    }

    protected abstract void decodeArgs(String[] args) throws Fault;

    public File getRoot() {
        return root;
    }

    /** The descriptions of all tests below the root, in a stable order. */
    public abstract List<TestDescription> findTests() throws Fault;
}

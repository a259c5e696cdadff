/*
 * Stand-in for the test generator host (not available here): the plug-in that turns test groups into
 * files. The host gives it the build's properties, then each test group in turn, with the map in
 * which the emitters keep the test descriptions written.
 */
package com.sun.tgxml.tools.testgen.api;

import com.sun.tgxml.tjtf.api.exceptions.TestFileException;
import com.sun.tgxml.tjtf.api.tests.TestGroup;

import java.util.HashMap;
import java.util.Properties;

public abstract class Emitter {
    protected Properties props;

    public void setProperties(Properties props) {
        this.props = props;
    }

    /** Emits one test group. */
    public void emit(TestGroup tg, HashMap testSuites) throws TestFileException {
        generateTestGroup(tg, testSuites);
    }

    protected abstract void generateTestGroup(TestGroup tg, HashMap testSuites) throws TestFileException;
}

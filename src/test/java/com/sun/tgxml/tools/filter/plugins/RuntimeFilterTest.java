/*
 * Checks that the runtime filter, read from an empty configuration, accepts a group given
 * "positive runtime", refuses one given "compiler negative", and accepts a group built with null
 * fields and an empty list.
 */
package com.sun.tgxml.tools.filter.plugins;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.tgxml.tjtf.api.tests.TestGroup;
import com.sun.tgxml.tools.filter.processors.FilterExpression;
import com.sun.tgxml.tools.testgen.Example;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class RuntimeFilterTest {

    @Test
    void acceptsRuntimeTestsAndRefusesOthers() {
        FilterExpression filter = new RuntimeFilter().cfgRead("");
        assertTrue(filter.accept(Example.group("Hello", "positive runtime")));
        assertFalse(filter.accept(Example.group("Compile", "compiler negative")));
        assertTrue(filter.accept(new TestGroup("Plain", null, null, null, new ArrayList())));
    }
}

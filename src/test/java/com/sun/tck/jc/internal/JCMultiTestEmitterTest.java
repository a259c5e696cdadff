/*
 * Runs the test generator's Example, which writes dir/Hello, then checks the map class's case
 * constants and the config file, compiles the applet with its map, and has HTMLTestFinder walk dir
 * to find the test description and its parameters.
 */
package com.sun.tck.jc.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javatest.TestDescription;
import com.sun.javatest.finder.HTMLTestFinder;
import com.sun.tgxml.tools.testgen.Example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The test generator's host example runs the emitter on a test group of two cases. */
class JCMultiTestEmitterTest {

    @TempDir
    Path dir;

    @Test
    void writesTheAppletTheMapClassAndATestDescriptionTheHarnessFinds() throws Exception {
        Example.main(new String[] {dir.toString()});
        Path out = dir.resolve("Hello");

        String map = Files.readString(out.resolve("HelloMap.java"));
        // Cases are numbered from 1 in the group's order, TESTADD 1 and TESTARRAY 2, matching
        // "-TestCount 2" below.
        assertTrue(map.contains("public static final byte TESTADD = (byte)1;"), map);
        assertTrue(map.contains("public static final byte TESTARRAY = (byte)2;"), map);
        assertTrue(Files.readString(out.resolve("Hello.cfg"))
                .contains("example.tests.api.javacard.framework.util.hello.HelloApplet 0xa0:"));
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(),
                "-cp", System.getProperty("java.class.path"),
                out.resolve("HelloApplet.java").toString(), out.resolve("HelloMap.java").toString());
        assertEquals(0, rc);

        HTMLTestFinder finder = new HTMLTestFinder();
        // -dirWalk makes the finder walk dir's tree for the HTML description.
        finder.init(new String[] {"-dirWalk"}, dir.toFile(), null);
        List<TestDescription> tests = finder.findTests();
        // Two cases give one test description, not one per case.
        assertEquals(1, tests.size());
        TestDescription td = tests.get(0);
        assertEquals("example.tests.api.javacard.framework.util.hello.HelloApplet", td.getParameter("executeClass"));
        assertEquals("-M Hello.cfg -capfile hello.cap -TestCount 2", td.getParameter("executeArgs"));
        assertEquals("Hello.cfg HelloApplet.java HelloMap.java", td.getParameter("source"));
        assertTrue(td.getKeywordTable().contains("runtime"));
    }
}

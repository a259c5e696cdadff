/*
 * Stand-in for the test generator host (not available here): a short example that does the
 * host's part for the project's plug-ins. It loads the build properties, builds a small test
 * group, runs the emitter on it and runs the filter over it and another group.
 *
 *     java com.sun.tgxml.tools.testgen.Example <output dir>
 */
package com.sun.tgxml.tools.testgen;

import com.sun.tgxml.tjtf.api.attributes.TestGroupAttributes;
import com.sun.tgxml.tjtf.api.code.CodeSet;
import com.sun.tgxml.tjtf.api.code.TestCode;
import com.sun.tgxml.tjtf.api.documentation.TestGroupDocumentation;
import com.sun.tgxml.tjtf.api.tests.TestCase;
import com.sun.tgxml.tjtf.api.tests.TestGroup;
import com.sun.tgxml.tjtf.tools.BuildProperties;
import com.sun.tgxml.tools.filter.processors.FilterExpression;
import com.sun.tgxml.tools.filter.processors.FilterFactory;
import com.sun.tgxml.tools.testgen.api.Emitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class Example {
    public static final String EMITTER = "com.sun.tck.jc.internal.JCMultiTestEmitter";
    public static final String FILTER = "com.sun.tgxml.tools.filter.plugins.RuntimeFilter";

    public static void main(String[] args) throws Exception {
        Properties build = new Properties();
        build.setProperty("test.outputDir", args[0]);
        build.setProperty("test.packagePrefix", "example");
        build.setProperty("test.copyrightNotice", "Example tests.");
        BuildProperties.load(build);

        TestGroup hello = group("Hello", "runtime positive");
        TestGroup compile = group("Compile", "compiler negative");

        Emitter emitter = (Emitter) Class.forName(EMITTER).getDeclaredConstructor().newInstance();
        emitter.setProperties(new Properties());
        HashMap written = new HashMap();
        emitter.emit(hello, written);
        System.out.println("emitted " + written.keySet());

        FilterExpression filter = ((FilterFactory) Class.forName(FILTER).getDeclaredConstructor().newInstance()).cfgRead("");
        for (TestGroup tg : List.of(hello, compile)) {
            System.out.println(tg.getID() + (filter.accept(tg) ? " accepted" : " refused"));
        }
    }

    /** A group of two test cases on the do-test applet, with its AID and a map class. */
    public static TestGroup group(String id, String keywords) {
        TestGroupAttributes attrs = new TestGroupAttributes()
                .set("executeClass", "com.sun.javacard.cjck.invoke.CardTest")
                .set("keywords", new ArrayList<>(Arrays.asList(keywords.split(" "))));
        attrs.setAttrElem("AID", "0xa0:0x0:0x0:0x0:0x62:0x1:0x1")
                .setAttrElem("ProtocolMapFile", "example.map." + id + "Map");
        ArrayList cases = new ArrayList();
        cases.add(new TestCase("testAdd", null, null, new TestCode("        return (byte)((1 + 1 == 2) ? 0 : 1);")));
        cases.add(new TestCase("testArray", null, null, new TestCode("        return (byte)(buffer.length > 0 ? 0 : 1);")));
        return new TestGroup(id, attrs, new TestGroupDocumentation(id + " tests", "javacard.framework", "Util", null),
                new CodeSet("DoTestApplet", null, null, null), cases);
    }
}

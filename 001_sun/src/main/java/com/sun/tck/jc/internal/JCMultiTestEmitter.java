/*
 * Emits a multi-test applet group by choosing a TestType for each test group from its base class,
 * letting that type create its sources in the group's output directory, and then extending the
 * inherited emitter output with what the type provides. That output is the execute class and
 * arguments on each test description, plus config and applet files for the on-card sources and
 * script files for the off-card sources. The other overrides dereference test, so they depend on
 * generateTestGroup having set it first.
 */
package com.sun.tck.jc.internal;

import com.sun.tgxml.tjtf.api.attributes.TestGroupAttributes;
import com.sun.tgxml.tjtf.api.code.CodeSet;
import com.sun.tgxml.tjtf.api.exceptions.TestFileException;
import com.sun.tgxml.tjtf.api.tests.TestCase;
import com.sun.tgxml.tjtf.api.tests.TestGroup;
import com.sun.tgxml.tjtf.tools.BuildProperties;
import com.sun.tgxml.tools.testgen.api.TestDescriptionIR;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class JCMultiTestEmitter extends JCExternalEmitter {
    /**
     * Replaced on each generateTestGroup call, so it always belongs to the group currently being
     * generated.
     */
    protected TestType test;

    /**
     * Extends the parent logic to add handling of the test group.
     */
    protected void generateTestGroup(TestGroup tg, HashMap testSuites)
            throws TestFileException {
        if (props == null) {
            props = new Properties();
        }
        output_Dir = createOutputDir(tg);
        group_name = tg.getID();
        // A group without an ID falls back to the name "Applet".
        group_name = (group_name == null) ? "Applet" : group_name;
        test = getTestType(tg);
        test.setOutputDir(output_Dir);
        test.setGroupName(group_name);
        // The type gets its output directory and group name before createSources runs.
        test.createSources();
        super.setProperties(addCopyrightLink(props, tg));
        super.generateTestGroup(tg, testSuites);
    }


    /** Extends the parent logic to add handling of executeClass and
     *  executeArg properties.
     */
    protected TestDescriptionIR constructTestDescriptionIR(String id,
            String title, TestGroupAttributes tgAttr, CodeSet codeSet, TestCase tc,
            String context, String executeArgs) throws TestFileException {

        TestDescriptionIR retVal = super.constructTestDescriptionIR(id, title,
                tgAttr, codeSet, tc, context, executeArgs);
        retVal.set("executeArgs", test.getExecuteArgs());
        retVal.set("executeClass", test.getExecuteClass());
        return retVal;
    }

    /**
     * Gets the list of all source files used in on-card module.
     */
    protected ArrayList getTestSources(CodeSet tgAttr) throws TestFileException {
        ArrayList retVal = super.getTestSources(tgAttr);
        addIfNotNull(retVal, test.getConfigFiles());
        addIfNotNull(retVal, test.getAppletFiles());
        return retVal;
    }

    /** Gets the list of all source files used in off-card module.
     */
    protected ArrayList getClientTestSources(CodeSet tgAttr)
            throws TestFileException {
        ArrayList retVal = super.getClientTestSources(tgAttr);
        addIfNotNull(retVal, test.getScriptFiles());
        return retVal;
    }

    /**
     * Groups are never split; each one is emitted whole as a single-element array.
     */
    protected TestGroup[] splitTestGroup(TestGroup tg, HashMap tg2tc) {
        return new TestGroup[] { tg };
    }

    /** Detects the specific test type.
     */
    public TestType getTestType(TestGroup tg) throws TestFileException {
    
        CodeSet code = tg.getCodeSet();
        String baseClass = null;
        // A missing code set or base class throws "There are no BaseClass". A base class selects
        // DoTest when it is the fully qualified or short DoTestApplet name, or when the build
        // property baseClass + ".type" equals "DoTestApplet", so base class MyApplet is checked
        // through key "MyApplet.type". Any other base class throws Unsupported BaseClass.
        if (code != null && (baseClass = code.getBaseClass()) != null) {
            String type = BuildProperties.getString(baseClass+".type");
            if ("com.sun.javacard.cjck.applets.DoTestApplet".equals(baseClass) ||
                    "DoTestApplet".equals(baseClass) ||
                    "DoTestApplet".equals(type)) {
                return new DoTest(tg, baseClass);
            }
        } else {
            throw new TestFileException("There are no BaseClass");
        }
        throw new TestFileException("Unsupported BaseClass: " + baseClass);
   }

   /**
    * A group-specific generator: the emitter sets its group name and output directory, calls
    * createSources, and then reads its execute values and file lists.
    */
   public static interface TestType {
        String getExecuteClass();
        String getExecuteArgs();
        void setGroupName(String name);
        void setOutputDir(String dir);
        void createSources() throws TestFileException;
        String[] getConfigFiles() throws TestFileException;
        String[] getScriptFiles() throws TestFileException;
        String[] getAppletFiles() throws TestFileException;
    }
}

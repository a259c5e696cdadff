package com.sun.tck.jc.internal;

import com.sun.tgxml.tjtf.api.attributes.TestGroupAttributes;
import com.sun.tgxml.tjtf.api.code.CodeSet;
import com.sun.tgxml.tjtf.api.documentation.TestGroupDocumentation;
import com.sun.tgxml.tjtf.api.exceptions.TestFileException;
import com.sun.tgxml.tjtf.api.tests.TestCase;
import com.sun.tgxml.tjtf.api.tests.TestGroup;
import com.sun.tgxml.tjtf.tools.BuildProperties;
import com.sun.tgxml.tools.testgen.api.Emitter;
import com.sun.tgxml.tools.testgen.api.TestDescriptionIR;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Emits each test group as a test description, <group>.html in the group's output folder (the
 * build property test.outputDir, or the emitter property outputDir, with a folder per group),
 * listing the sources the test needs. Subclasses add the sources they generate.
 */
public class JCExternalEmitter extends Emitter {
    protected String output_Dir;
    protected String group_name;

    protected void generateTestGroup(TestGroup tg, HashMap testSuites) throws TestFileException {
        output_Dir = createOutputDir(tg);
        TestGroup[] parts = splitTestGroup(tg, new HashMap());
        for (int i = 0; i < parts.length; i++) {
            TestGroup part = parts[i];
            TestGroupAttributes attrs = part.getTGAttributes();
            if (attrs == null) {
                attrs = new TestGroupAttributes();
            }
            TestGroupDocumentation doc = part.getTGDocumentation();
            String id = (part.getID() == null) ? "Applet" : part.getID();
            TestDescriptionIR td = constructTestDescriptionIR(id, (doc == null) ? id : doc.getTitle(),
                    attrs, part.getCodeSet(), null, attrs.getContext(), attrs.getExecuteArgs());
            File file = new File(output_Dir, id + ".html");
            try (PrintWriter out = new PrintWriter(file)) {
                out.println("<html><head><title>" + td.get("title") + "</title></head><body>");
                td.writeHTML(out);
                String link = (props == null) ? null : props.getProperty("copyrightLink");
                if (link != null) {
                    out.println("<p><a href=\"" + link + "\">Copyright</a></p>");
                }
                out.println("</body></html>");
            } catch (IOException e) {
                throw new TestFileException("Can not write: " + file);
            }
            testSuites.put(file.getPath(), td);
        }
    }

    /** The output folder of the group, made if missing. */
    protected String createOutputDir(TestGroup tg) throws TestFileException {
        String root = BuildProperties.getString("test.outputDir",
                (props == null) ? "." : props.getProperty("outputDir", "."));
        File dir = new File(root, (tg.getID() == null) ? "Applet" : tg.getID());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new TestFileException("Can not create: " + dir);
        }
        return dir.getPath();
    }

    /** The properties with the link to the copyright notice (build property test.copyrightLink). */
    protected Properties addCopyrightLink(Properties p, TestGroup tg) {
        Properties retVal = new Properties();
        retVal.putAll(p);
        String link = BuildProperties.getString("test.copyrightLink");
        if (link != null) {
            retVal.setProperty("copyrightLink", link);
        }
        return retVal;
    }

    /** The description of the test: its attributes, and the sources the test needs. */
    protected TestDescriptionIR constructTestDescriptionIR(String id, String title,
            TestGroupAttributes tgAttr, CodeSet codeSet, TestCase tc, String context,
            String executeArgs) throws TestFileException {
        ArrayList sources = getTestSources(codeSet);
        sources.addAll(getClientTestSources(codeSet));
        CustomTestDescription retVal = new CustomTestDescription(id, title, tgAttr, sources);
        retVal.set("context", CustomTestDescription.getCanonical(context));
        retVal.set("executeArgs", CustomTestDescription.getCanonical(executeArgs));
        return retVal;
    }

    /** The sources of the on-card module: the code set's own. */
    protected ArrayList getTestSources(CodeSet codeSet) throws TestFileException {
        return BandI.getExternalSourcesNameList(codeSet, null);
    }

    /** The sources of the off-card module. */
    protected ArrayList getClientTestSources(CodeSet codeSet) throws TestFileException {
        return new ArrayList();
    }

    /** The tests the group gives: the whole group is one. */
    protected TestGroup[] splitTestGroup(TestGroup tg, HashMap tg2tc) {
        return new TestGroup[] {tg};
    }

    protected static void addIfNotNull(ArrayList list, Object[] items) {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                list.add(items[i]);
            }
        }
    }
}

/*
 * Generates the Java Card test sources for one TestGroup and the command-line arguments that go
 * with them. createSources first writes a .cfg file, but only when the group has an AID attribute.
 * It then writes an applet source whose process() method passes APDU test codes to a doTest
 * switch, which calls one generated method per test case. When the group names a ProtocolMapFile,
 * it also writes a class of byte constants that holds the case numbers. Both steps append options
 * to args, which getExecuteArgs returns. The applet text is built in a MultiPartSource with named
 * sections, and set/restore choose which section print writes to. setGroupName and setOutputDir
 * must be called before createSources. A descriptor class named in the build properties adds
 * imports, support code, doTest cases and the first case number.
 */
package com.sun.tck.jc.internal;

import com.sun.tgxml.tjtf.api.code.CodeSet;
import com.sun.tgxml.tjtf.api.code.SupportCode;
import com.sun.tgxml.tjtf.api.code.TestCode;
import com.sun.tgxml.tjtf.api.documentation.Documentation;
import com.sun.tgxml.tjtf.api.documentation.TestGroupDocumentation;
import com.sun.tgxml.tjtf.api.exceptions.TestFileException;
import com.sun.tgxml.tjtf.api.tests.TestCase;
import com.sun.tgxml.tjtf.api.tests.TestGroup;
import com.sun.tgxml.tjtf.api.tests.TestItem;
import com.sun.tgxml.tjtf.tools.BuildProperties;
import com.sun.tgxml.util.IR;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * This class produces the DoTest container &amp; API proxy.
 *
 * It's 'public' methods retrieve the values that the
 * container &amp; API proxy are created from.
 **/
public class DoTest implements JCMultiTestEmitter.TestType {

    /**
     * Supplies the documentation, attributes, code sets and test cases; it is fixed in the
     * constructor.
     */
    protected TestGroup testGroup;

    /**
     * Used as the last package segment and as the base of the applet and .cfg names.
     * getPackageInternal and getAppletName read it, so it must be set before either one runs.
     */
    protected String group_name;
    /**
     * Prefix of all newly generated package names
     */
    protected static String package_prefix;

    /**
     * Lines of copyright notice to be placed into header of all new java files
     */
    protected static String[] copyright_lines;
    static {
        // Each newline-separated piece of the notice becomes one header line. StringTokenizer
        // returns no empty tokens, so blank lines in the notice are dropped.
        StringTokenizer st = new StringTokenizer(BuildProperties.getString("test.copyrightNotice"), "\n");
        copyright_lines = new String[st.countTokens()];
        for (int i = 0; i < copyright_lines.length; ++i)
            copyright_lines[i] = st.nextToken();

        // Guarantees a trailing dot, so getPackageInternal can append the next segment directly;
        // for example "com.x" becomes "com.x.".
        package_prefix = BuildProperties.getString("test.packagePrefix", package_prefix);
        if (!package_prefix.endsWith("."))
            package_prefix = package_prefix + ".";
    }

    /** a baseClass descriptor */
    protected BaseClassDescriptor baseClass;

    /**
     * Starts with the execute arguments from BandI. createConfigFiles later adds -M and -capfile,
     * and addTestCases may add -TestCount. What getExecuteArgs returns therefore depends on
     * whether createSources has already run.
     */
    protected StringBuffer args = new StringBuffer();

    /**
     * Holds the fully qualified applet class name. It is null until createAppletAndScriptFiles
     * sets it, and it is passed to every descriptor method.
     */
    protected String executeClass;
    /**
     * Parent directory for writeFile; when it is null, File(parent, name) resolves the name on its
     * own.
     */
    protected String output_Dir;

    /* true when the execute arguments name a script class */
    private boolean containsScript = false;

    /**
     * The descriptor is found through the property "<baseClassName>.descriptor" and instantiated
     * reflectively with its no-arg constructor. If loading, instantiation or the cast fails, the
     * stack trace is printed and an IllegalArgumentException is thrown.
     */
    public DoTest(TestGroup testGroup, String baseClassName)  {

        this.testGroup = testGroup;

        String name = BuildProperties.getString(baseClassName + ".descriptor");
        if (name == null) {
            // Fallback when no descriptor is configured: it adds no support code, no imports and
            // no extra doTest text, and test numbering starts at 1.
            baseClass = new BaseClassDescriptor() {
                public String getSupportCode(String className) { return ""; }
                public ArrayList getImports(String className) { return new ArrayList(); }
                public String getDoTestCode(String className) { return ""; }
                public int getFirstCase(String className) { return 1; }
            };
        } else {
            try {
                baseClass = (BaseClassDescriptor)Class.forName(name).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalArgumentException("Can not instantinate descriptor: " + name);
            }
        }

        // A plain substring match decides containsScript, and that flag later controls whether
        // -TestCount is appended.
        String s = BandI.getExcuteArgs(testGroup);
        if (s != null) {
            args.append(s);
            containsScript = s.indexOf("-scriptClass") >= 0;
        }
    }

    /**
     * Get executeArgs for this testGroup.
     */
    public String getExecuteArgs() {
        return args.toString();
    }

    public String getExecuteClass() {
        return executeClass;
    }
    
    public void setGroupName(String group_name){
        this.group_name = group_name;
    }

    public void setOutputDir(String outputDir){
        output_Dir = outputDir;
    }

    /**
     * The suffix is only appended after a non-null value, and a null value leaves buff unchanged.
     * For example, ("java.lang", ".") appends "java.lang.", while (null, ".") appends nothing.
     */
    public static void addIfNotNull(StringBuffer buff, Object value, Object suffix) {
        if (value != null) {
            buff.append(value);
            if (suffix != null)
                buff.append(suffix);
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private String[] configs = empty;
    /**
     * Each array starts as the shared empty array and is replaced by a one-element array once its
     * file is written. A getter therefore returns an empty array for a file that was not produced.
     */
    private String[] applets = empty;
    private String[] scripts = empty;
    /**
     * A single zero-length array shared by every instance as the "no files" value.
     */
    private static final String[] empty = new String[] {};


    /**
     * The config file is written first, so its -M and -capfile options enter args before any
     * -TestCount added during applet generation.
     */
    public void createSources() throws TestFileException {
        createConfigFiles();
        createAppletAndScriptFiles();
    }

    public String[] getConfigFiles() {
        return configs;
    }

    public String[] getAppletFiles() {
        return applets;
    }

    public String[] getScriptFiles() {
        return scripts;
    }

    ///////////////////////////////////////////////////////////////////////////

    private void createConfigFiles() throws TestFileException {
        // Without an AID attribute, no config file is written, configs stays empty and args is
        // unchanged.
        String aid = IR.getAttrElem("AID", testGroup);
        if (aid == null)
            return;
        MultiPartSource buff = new MultiPartSource(new String[]{HEADER});
        buff.set(HEADER);
        buff.print("//");
        addAuthors(buff, testGroup.getTGDocumentation());
        addCopyright(buff, "// ");
        buff.print(getPackage(testGroup));
        buff.print(".");
        buff.print(getAppletName(testGroup));
        buff.print(" ");
        buff.print(aid);
        buff.print("\n");
        // write the file we created
        String name  =  group_name + ".cfg";
        writeFile(name, buff);
        args.append(" -M ");
        args.append(name);
        args.append(" -capfile ");
        // The cap file name is the last package segment plus ".cap". For example, the package
        // "p.tests.api.java.lang.object.foo" gives "-capfile foo.cap".
        String pack = getPackage(testGroup);
        args.append(pack.substring(pack.lastIndexOf('.')+1));
        args.append(".cap");

        configs = new String[] {name};
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * Add author lines to buffer
     */
    protected void addAuthors(Source buff, Documentation doc) {
        // Prints nothing when the documentation or its author list is null. Otherwise it prints
        // "Authors: a, b, c" with ", " only between names and a newline at the end; an empty list
        // prints "Authors: " followed by a newline.
        ArrayList authors = null;
        if (doc != null && (authors = doc.getAuthors()) != null) {
            buff.print("Authors: ");
            for (Iterator i = authors.iterator(); i.hasNext();) {
                buff.print((String)i.next());
                if (i.hasNext())
                    buff.print(", ");
            }
            buff.print("\n");
        }
    }

    /**
     * Add copyright lines to buffer
     */
    protected void addCopyright(Source buff, String prefix) {
        // Every line gets the prefix and a newline, and an empty notice prints nothing.
        for (int i = 0; i < copyright_lines.length; ++i) {
            buff.print(prefix);
            buff.print(copyright_lines[i]);
            buff.print("\n");
        }
    }

    /**
     * Applet package, built under the "tests.api" segment. It shares one cache with
     * getScriptsPackage, so alternating between the two rebuilds the name.
     */
    protected String getPackage(TestGroup tg) throws TestFileException {
        return getPackageInternal(tg, "tests.api");
    }

    /**
     * Differs from getPackage only in the "scripts.api" segment.
     */
    protected String getScriptsPackage(TestGroup tg) throws TestFileException {
        return getPackageInternal(tg, "scripts.api");
    }

    /**
     * The last package name built and the suffix it was built for. Together they are the whole
     * cache key.
     */
    private String package_name_internal;
    private String package_suffix_internal;
    /**
     * The name is built on the first call and again whenever the suffix differs from the last
     * call. group_name must be set before that first call. Null tested package or class segments
     * are skipped. Example: prefix "p.", suffix "tests.api", package "java.lang", class "Object",
     * group "Foo" gives "p.tests.api.java.lang.object.foo".
     */
    private String getPackageInternal(TestGroup tg, String suffix) throws TestFileException {
        if (package_name_internal == null || !suffix.equals(package_suffix_internal)) {
            TestGroupDocumentation doc = tg.getTGDocumentation();
            // Missing documentation aborts the build, whereas a missing tested package or class
            // only drops that segment.
            if (doc == null)
                throw new TestFileException("The TestGroup does not contain documentaton.");

            StringBuffer retVal = new StringBuffer(package_prefix);
            addIfNotNull(retVal, suffix, ".");
            addIfNotNull(retVal, doc.getTestedPackage(), ".");
            addIfNotNull(retVal, doc.getTestedClass(), ".");
            retVal.append(group_name);

            // The whole name, prefix included, is lowercased. The cache is keyed only by suffix,
            // so a later call with another TestGroup or group_name but the same suffix returns the
            // earlier name.
            package_name_internal = retVal.toString().toLowerCase();
            package_suffix_internal = suffix;
        }

        return package_name_internal;
    }


    /**
     * Computed on the first call and never recomputed afterwards.
     */
    private String applet_name_internal;
    protected String getAppletName(TestGroup tg) throws TestFileException {
        if (applet_name_internal == null) {
            // XXX bug, what if group_name is null ???
            int pos = group_name.lastIndexOf('.');
            // Keeps the text after the last dot and keeps its case, unlike the package name. For
            // example, "a.b.Foo" and "Foo" both give "FooApplet".
            applet_name_internal = (pos >= 0 ? group_name.substring(pos + 1) : group_name) + "Applet";
        }
        return applet_name_internal;
    }



   ///////////////////////////////////////////////////////////////////////////
    // writes the contents of buff to <output dir>/name
    //
    public void writeFile(String name, MultiPartSource buff) throws TestFileException
    {

        try {
            // Opening the stream throws FileNotFoundException, an IOException, which the catch
            // below converts.
            FileOutputStream fio = new FileOutputStream(new File(output_Dir,name));
            PrintWriter out = new PrintWriter(fio);
            buff.write(out);
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
            throw new TestFileException("Can not write: " + output_Dir+"/"+name);
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private static final String HEADER = "header",
                                IMPORT = "import",
                                CLASS  = "class",
                                DOTEST = "DoTest",
                                END    = "end";

    /**
     * Creates the MultiPartSource.
     */
    public MultiPartSource createSource() {
        // Initilizing the MultiPartSource
        MultiPartSource retVal = new MultiPartSource(null);

        // Headline
        retVal.addPart(HEADER, new MultiPartSource.SequenceSection());
        // imports, sorted and without duplicates
        retVal.addPart(IMPORT, new Source() {
            // A TreeSet keeps the imports sorted and lets each name appear once, however often it
            // is printed. For example, ISO7816 is printed twice by addFrameworkImports but yields
            // one line. Entries must be Strings, because toString casts them.
            TreeSet set = new TreeSet();

            public void print(Object o) {
                set.add(o);
            }

            // Each stored name is bare and is wrapped here, so "javacard.framework.APDU" becomes
            // "import javacard.framework.APDU;".
            public String toString() {
                StringBuffer buff = new StringBuffer();
                for (Iterator i=set.iterator(); i.hasNext();) {
                    String line = (String)i.next();
                    buff.append("import ");
                    buff.append(line);
                    buff.append(";\n");
                }
                return buff.toString();
            }
        });
        // applet code
        retVal.addPart(CLASS, new MultiPartSource.SequenceSection());
        // container
        retVal.addPart(DOTEST, new MultiPartSource.SequenceSection());
        // end
        retVal.addPart(END, new MultiPartSource.SequenceSection());


        // The sections are added in the order header, import, class, DoTest, end. The framework
        // imports are added here, so every source from createSource includes them.
        addFrameworkImports(retVal);
        return retVal;
    }


    /**
     * Returns null when there is no ProtocolMapFile attribute; the null turns off the map
     * constants and the script output. The class body is left open, and createAppletAndScriptFiles
     * closes it after printCaseAndMap has added the constants.
     */
    private MultiPartSource createMapFile(String full_name) {
        if (full_name == null)
            return null;

        String name  = BandI.getShortClassName(full_name);

        MultiPartSource buff = new MultiPartSource(null);
        buff.addPart(CLASS, new MultiPartSource.SequenceSection());
        buff.set(CLASS);
        printJavaHeaderComment(buff, name, testGroup);
        buff.print("\n");
        buff.print("package ");
        buff.print(BandI.getPackageName(full_name));
        buff.print(";\n\n");
        buff.print("public class ");
        buff.print(name);
        buff.print(" {\n");

        return buff;
    }

    protected void printJavaHeaderComment(Source buff, String name, TestGroup testGroup) {
        buff.print("/*\n * @(#)");
        buff.print(name);
        buff.print(".java ");
        addAuthors(buff, testGroup.getTGDocumentation());
        addCopyright(buff, " * ");
        buff.print(" */\n");
    }

    public void createAppletAndScriptFiles() throws TestFileException {
        // This must come before any descriptor call below, because those calls receive
        // executeClass.
        executeClass = getPackage(testGroup)+"."+getAppletName(testGroup);

        MultiPartSource mapFile = createMapFile(IR.getAttrElem("ProtocolMapFile", testGroup));

        MultiPartSource buff = createSource();
        // The package statement goes into HEADER. Printing then switches to CLASS, so that after
        // addImports and the descriptor imports restore the active section, the class text lands
        // in CLASS.
        buff.set(HEADER);
        printJavaHeaderComment(buff, getAppletName(testGroup), testGroup);

        buff.print("\n");
        buff.print("package ");
        buff.print(getPackage(testGroup));
        buff.print(";\n\n");
        buff.set(CLASS);
        // Group-level imports; the imports of each test case are added later in addTestCases.
        addImports(buff, testGroup.getCodeSet());
        buff.set(IMPORT);
        try {
            // The finally block restores the section even when the descriptor's import list
            // throws, so the class text does not go into IMPORT.
            for (Iterator i=baseClass.getImports(executeClass).iterator(); i.hasNext();)
                buff.print(i.next());
        } finally {
            buff.restore();
        }
        buff.print("\n");
        buff.print("public class ");
        buff.print(getAppletName(testGroup));
        buff.print(" extends Applet {\n\n");
        buff.print("    /**\n");
        buff.print("     * CLA byte: jcre test class\n");
        buff.print("     */\n");
        buff.print("    private final static byte CLA_JCRE_TEST = (byte)0x80;\n\n");
        buff.print("    /**\n");
        buff.print("     * INS byte: DoTests command\n");
        buff.print("     */\n");
        buff.print("    private final static byte INS_DO_TESTS = (byte)0x20;\n\n");
        buff.print("    private static final byte CJCK_PASS = (byte)0;\n");
        buff.print("    private static final byte CJCK_FAIL = (byte)1;\n");
        buff.print("    private static final byte CJCK_FAIL1 = (byte)2;\n");
        buff.print("    private static final byte CJCK_FAIL2 = (byte)3;\n");
        buff.print("    private static final byte CJCK_FAIL3 = (byte)4;\n");
        buff.print("    private static final byte CJCK_FAIL4 = (byte)5;\n");
        buff.print("    private static final byte CJCK_FAIL5 = (byte)6;\n");
        buff.print("    private static final byte CJCK_FAIL6 = (byte)7;\n");
        buff.print("    private static final byte CJCK_FAIL7 = (byte)8;\n");
        buff.print("    private static final byte CJCK_FAIL8 = (byte)9;\n");
        buff.print("    private static final byte CJCK_FAIL9 = (byte)10;\n");
        buff.print("    private static final byte CJCK_SW1  = (byte)0x9b;\n");
        buff.print("    private static final byte CJCK_SYSERR = (byte)0xfe;\n");
        buff.print("    private static final byte CJCK_SYSERROR = (byte)0xff;\n\n");
        buff.print("    /**\n");
        buff.print("     * constructor\n");
        buff.print("     * @param bArray from install().\n");
        buff.print("     * @param bOffset from install().\n");
        buff.print("     * @param bLength from install().\n");
        buff.print("     */\n");
        // The generated constructor registers the applet, and install simply constructs one.
        buff.print("    protected ");buff.print(getAppletName(testGroup));buff.print("(byte bArray[], short bOffset, byte bLength) {\n");
        buff.print("        register();\n");
        buff.print("    }\n\n");

        buff.print("    public static void install(byte[] bArray, short bOffset, byte bLength) {\n");
        buff.print("        new ");buff.print(getAppletName(testGroup));buff.print("(bArray, bOffset, bLength);\n");
        buff.print("    }\n\n");

        buff.print("    public static void throwPassed() throws ISOException {\n");
        buff.print("        ISOException.throwIt(Util.makeShort(CJCK_SW1, CJCK_PASS));\n");
        buff.print("    }\n\n");

        // The generated throwFailed replaces a PASS status with CJCK_SYSERROR, so a failure report
        // never carries the pass code.
        buff.print("    public static void throwFailed(byte status) throws ISOException {\n");
        buff.print("        if (status == CJCK_PASS) {\n");
        buff.print("            status = CJCK_SYSERROR;\n");
        buff.print("        }\n");
        buff.print("        ISOException.throwIt(Util.makeShort(CJCK_SW1, status));\n");
        buff.print("    }\n\n");

        // The generated process() accepts either CLA value. SELECT checks the AID. INS_DO_TESTS
        // with P1 == 0 treats each data byte as a test code, overwrites it with that test's
        // result, sends the bytes back, and reports CJCK_FAIL if any result is not PASS; for
        // example, data {1,2} with test 2 failing returns {0,x} and FAIL. A non-zero P1 runs that
        // single test code.
        buff.print("    public void process(APDU apdu) {\n\n");
        buff.print("        byte status = CJCK_PASS;\n");
        buff.print("        byte[] buffer = apdu.getBuffer();\n\n");
        buff.print("        if ((buffer[ISO7816.OFFSET_CLA] == CLA_JCRE_TEST) ||\n");
        buff.print("            (buffer[ISO7816.OFFSET_CLA] == ISO7816.CLA_ISO7816)) {\n\n");
        buff.print("            short bytesReceived = apdu.setIncomingAndReceive();\n\n");
        buff.print("            switch (buffer[ISO7816.OFFSET_INS]) {\n\n");
        buff.print("            case ISO7816.INS_SELECT:\n");
        buff.print("                // verify that the AIDs match\n");
        buff.print("                if (!JCSystem.getAID().equals(buffer, ISO7816.OFFSET_CDATA,\n");
        buff.print("                                              buffer[ISO7816.OFFSET_LC]))\n");
        buff.print("                    ISOException.throwIt(ISO7816.SW_APPLET_SELECT_FAILED);\n");
        buff.print("                break;\n\n");
        buff.print("            case INS_DO_TESTS:\t// do one or more tests\n");
        buff.print("                // Lc = number of tests\n");
        buff.print("                // Data = array of test codes\n");
        buff.print("                if (buffer[ISO7816.OFFSET_P1] == (byte)0) {\n");
        // Masking with 0xFF reads Lc as unsigned, so values above 127 do not become negative.
        buff.print("                    short numTests = (short)(buffer[ISO7816.OFFSET_LC] & 0xFF);\n\n");
        buff.print("                    // must receive all tests in one block (1-32 tests allowed)\n");
        buff.print("                    if (numTests != bytesReceived)\n");
        buff.print("                        ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);\n\n");
        buff.print("                    // get codes of tests to perform from APDU, perform test\n");
        buff.print("                    // and overwrite test code byte in buffer with test result\n");
        buff.print("                    for (short i = ISO7816.OFFSET_CDATA;\n");
        buff.print("                         i < ((short)(ISO7816.OFFSET_CDATA + numTests)); i++) {\n");
        buff.print("                        buffer[i] = this.doTest(buffer[i], buffer, ISO7816.OFFSET_CDATA,\n");
        buff.print("                                                buffer[ISO7816.OFFSET_LC]);\n");
        buff.print("                        if (buffer[i] != CJCK_PASS)\n");
        buff.print("                            status = CJCK_FAIL;\n");
        buff.print("                    }\n");
        buff.print("                    apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, numTests);\n");
        buff.print("                } else {\n");
        buff.print("                    status = this.doTest(buffer[ISO7816.OFFSET_P1], buffer,\n");
        buff.print("                                         ISO7816.OFFSET_CDATA,\n");
        buff.print("                                         buffer[ISO7816.OFFSET_LC]);\n");
        buff.print("                }\n");
        buff.print("                ISOException.throwIt(Util.makeShort(CJCK_SW1, status));\n\n");
        buff.print("                break;\n\n");
        buff.print("            default: // unsupported INS\n");
        buff.print("                ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);\n");
        buff.print("            }\n");
        buff.print("        } else { // unsupported CLA\n");
        buff.print("            ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);\n");
        buff.print("        }\n");
        buff.print("    }\n\n");

        // The descriptor's support code comes after process() and before the group's own support
        // code.
        buff.print(baseClass.getSupportCode(executeClass));

        addSupportCode(buff, testGroup);
        // The test methods go into the current section (CLASS), and the doTest switch text goes
        // into DOTEST.
        addTestCases(buff, testGroup, mapFile);        // all test cases.

        // The class's closing brace goes into the END section.
        buff.print(END, "}");

        // write the dotest
        String name  =  getAppletName(testGroup)+".java";
        writeFile(name, buff);

        // The map class is closed and written only when a ProtocolMapFile exists; scripts then
        // holds its file name.
        if (mapFile != null) {
            mapFile.print("}\n");
            String mapName = BandI.getShortClassName(IR.getAttrElem("ProtocolMapFile", testGroup)) + ".java";
            writeFile(mapName, mapFile);
            scripts = new String[] { mapName };
        }

        applets = new String[] { name };
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * addSupportCode - prints the support code of the item, if any.
     *
     * @param buff the buffer to print into
     * @param item the test item whose support code is printed
     */
    protected void addSupportCode(Source buff, TestItem item) throws TestFileException {
        // Prints nothing when the item has no code set or its code set has no support code.
        CodeSet cs = item.getCodeSet();
        if (cs == null)
            return;
        // may be null
        SupportCode code = cs.getSupportCode();
        if (code != null) {
            buff.print(code.getSource());
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * addFrameworkImports() add the standard imports from this framework code
     *
     */
    protected void addFrameworkImports(MultiPartSource set) {
        // The names are printed bare because the IMPORT section adds the keyword and semicolon.
        set.set(IMPORT);
        try {
            set.print("javacard.framework.APDU");
            set.print("javacard.framework.Applet");
            set.print("javacard.framework.ISO7816");
            set.print("javacard.framework.ISO7816");
            set.print("javacard.framework.ISOException");
            set.print("javacard.framework.Util");
            set.print("javacard.framework.JCSystem");
        } finally {
            set.restore();
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * addImports() uses the getImports() method
     * so that a list of imports may be built in the TestItem
     * @param buff a buffer to print the imports into
     *
     */
    public void addImports(MultiPartSource buff, CodeSet set) {
        // A null code set or import list prints nothing. The finally block returns printing to the
        // previous section even if a print throws.
        buff.set(IMPORT);
        try {
            if (set != null) {
                ArrayList list;
                if ((list = set.getImports()) != null)
                    for (Iterator i=list.iterator(); i.hasNext(); )
                        buff.print(i.next());
            }
        } finally {
            buff.restore();
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * addTestCases.
     *
     * Generates all the test cases
     * This assumes that the tests are being run inside a container, and the
     * doTest method is the public API of the container
     *
     * @param  buff the buffer to print into
     * @param  tg   the test group whose test cases are generated
     */
    protected void addTestCases(MultiPartSource buff, TestGroup tg, MultiPartSource mapFile)
        throws TestFileException
    {

      // First print the API into the code
      // the doTest method in this case of course is a container, that will be
      // given the testID for each run.  This container will forward the
      // execution to the correct test_case (below)

        buff.print(DOTEST,
            "    /*\n" +
            "     * doTest() - perform test indicated by testCode\n" +
            "     */\n" +
            "    byte doTest(byte testCode, byte[] buffer, short offset, short length) {\n" +
            "            switch (testCode) {\n" +
            "            // The trivial success case, is required for and testcase excluding and memory clean-up\n"   +
            "            case 0:\n" +
            "                try {\n" +
            "                    cleanUp();\n" +
            "                    if (javacard.framework.JCSystem.isObjectDeletionSupported()) {\n" +
            "                        javacard.framework.JCSystem.requestObjectDeletion();\n" +
            "                    }\n" +
            "                } catch (Throwable t) {\n" +
            "                }\n" +
            "                return (byte)0;\n"
          );
        // The descriptor's doTest text follows case 0 in the switch.
        buff.print(DOTEST, baseClass.getDoTestCode(executeClass));

        // All the testcases
        ArrayList cases = tg.getTestCases();
        // Records whether a test case supplies the cleanUp method that case 0 calls.
        boolean hasCleanUp = false;

        // Numbering continues from getFirstCase, and cleanUp gets no number. For example, with
        // first case 1, the cases A, cleanUp, B become A=1 and B=2; with first case 5 they become
        // A=5 and B=6.
        int case_count = baseClass.getFirstCase(executeClass) - 1;
        for (Iterator i = cases.iterator(); i.hasNext();) {
            TestCase item = (TestCase)i.next();
            String name = item.getID();

            // Each case's support code is printed just before its method.
            addSupportCode(buff,item);

            // Generating the public API
            if (!"cleanUp".equals(name)) {
                // For every testcase other then cleanUp
                // a case has to be written that forwards the call
                // to the testcase

                case_count++;
                // The doTest switch entry and the optional map constant share this number.
                printCaseAndMap(buff, mapFile, case_count, name);
            } else {
                hasCleanUp = true;
            }


            // Generating the TestCase(s)

            // this is the signature of the method printed:
            if ("cleanUp".equals(name))
                buff.print("    void cleanUp() {\n");
            else {
                buff.print("    byte ");
                buff.print(name);
                buff.print("(byte[] buffer, short offset, short length) {\n");
            }

            // print the code of this TestCase
            TestCode code = item.getTestCode();
            // A case without test code stops generation before the applet file is written, though
            // a .cfg file from createConfigFiles may already exist.
            if(code == null)
                throw new TestFileException("The TestCode is undefined for TestCase:"+name);
            buff.print(code.getSource());

            // add the list of imports needed
            // from this point in the tree
            addImports(buff, item.getCodeSet());

            // this finishes the current test_case
            buff.print("\n    }\n\n");
        }

        // if no cleanUp print it anyhow because the doTest uses it
        if (!hasCleanUp) {
            // Supplies an empty cleanUp, so the call in case 0 always has a target.
            buff.print("    void cleanUp() {\n");
            buff.print("    }\n");
        }

        // end all the test_cases and end the container

        buff.print(DOTEST,
                "            default:\n" +
                "                // failure code - no test found for given testCode\n" +
                "                return CJCK_SYSERROR;\n" +
                "            }\n" +
                "    }\n"
            );

        // If it does not contains a script, or if there is a fixed
        // value for the first testID, set the number of test.

        if (!containsScript || baseClass.getFirstCase(executeClass) > 1) {
            // Adds the last case number assigned. With first case 1 this equals the number of
            // non-cleanUp cases, and 0 if there are none; with first case 5 and two cases it is 6.
            args.append(" -TestCount ");
            args.append(case_count);
        }
    }

    /**
     * Prints the doTest case delegating to one testcase, and its
     * constant in the map file if there is one
     */
    protected void printCaseAndMap(MultiPartSource buff, MultiPartSource map, int case_count, String name) {
            // For case 3 named "testFoo" this prints "case 3:" and "return testFoo(buffer, offset,
            // length);" into DOTEST. If there is a map, it also prints "public static final byte
            // TESTFOO = (byte)3;".
            buff.print(DOTEST, "            case ");
            buff.print(DOTEST, Integer.toString(case_count));
            buff.print(DOTEST, ":\n");

            buff.print(DOTEST, "                return ");
            buff.print(DOTEST, name);
            buff.print(DOTEST, "(buffer, offset, length);\n");

            if (map != null) {
                map.print("    public static final byte ");
                map.print(name.toUpperCase());
                map.print(" = (byte)");
                map.print(Integer.toString(case_count));
                map.print(";\n");

            }

    }

}

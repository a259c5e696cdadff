/*
 * Stand-in for the test harness (not available here): a test suite, as its folder's
 * testsuite.jtt names it. Keys read here: testsuite (the suite class), script (the script class
 * and its arguments), interview (the interview class), tests (the tests folder, default "tests").
 */
package com.sun.javatest;

import com.sun.interview.Interview;
import com.sun.javatest.util.I18NResourceBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

public class TestSuite {
    public static class Fault extends Exception {
        public Fault(I18NResourceBundle i18n, String key, Object... args) {
            super(i18n.getString(key, args));
        }
    }

    private static final I18NResourceBundle i18n = I18NResourceBundle.getBundleForClass(TestSuite.class);

    private final File root;
    private final Map info;
    private final ClassLoader loader;

    public TestSuite(File root, Map info, ClassLoader cl) throws Fault {
        this.root = root;
        this.info = info;
        this.loader = (cl == null) ? TestSuite.class.getClassLoader() : cl;
    }

    /** The suite in the folder: an instance of the class its testsuite.jtt names. */
    public static TestSuite open(File root) throws Fault {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(root, "testsuite.jtt"))) {
            p.load(in);
        } catch (IOException e) {
            throw new Fault(i18n, "ts.cantRead", root, e);
        }
        String name = p.getProperty("testsuite", TestSuite.class.getName());
        ClassLoader cl = TestSuite.class.getClassLoader();
        try {
            return (TestSuite) Class.forName(name, true, cl).getConstructor(File.class, Map.class, ClassLoader.class)
                    .newInstance(root.getAbsoluteFile(), p, cl);
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            throw new Fault(i18n, "ts.cantCreate", name, e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e);
        }
    }

    public Map getTestSuiteInfo() {
        return info;
    }

    public File getRootDir() {
        return root;
    }

    public File getTestsDir() {
        String tests = (String) info.get("tests");
        return new File(root, tests == null ? "tests" : tests);
    }

    /** Called by the harness before a run starts. */
    public void starting(Harness h) throws Fault {
    }

    /** The suite's finder; a suite class gives its own, the plain suite has none. */
    protected TestFinder createTestFinder() throws Fault {
        return null;
    }

    public TestFinder getTestFinder() throws Fault {
        TestFinder tf = createTestFinder();
        if (tf == null) {
            throw new Fault(i18n, "ts.noFinder", getClass().getName());
        }
        return tf;
    }

    public TestRunner createTestRunner() throws Fault {
        return new DefaultTestRunner();
    }

    private String[] scriptWords() {
        String s = (String) info.get("script");
        return (s == null) ? new String[0] : s.trim().split("\\s+");
    }

    public Script createScript() throws Fault {
        String[] words = scriptWords();
        if (words.length == 0 || words[0].isEmpty()) {
            throw new Fault(i18n, "ts.noScript");
        }
        try {
            return (Script) Class.forName(words[0], true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            throw new Fault(i18n, "ts.cantCreate", words[0], e);
        }
    }

    public String[] getScriptArgs() {
        String[] words = scriptWords();
        return Arrays.copyOfRange(words, Math.min(1, words.length), words.length);
    }

    /** The suite's interview, as a sub-interview of the given one; null when it has none. */
    public Interview createInterview(Interview parent) throws Fault {
        String name = (String) info.get("interview");
        if (name == null) {
            return null;
        }
        try {
            return (Interview) Class.forName(name, true, loader).getConstructor(Interview.class, String.class)
                    .newInstance(parent, null);
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            throw new Fault(i18n, "ts.cantCreate", name, e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e);
        }
    }
}

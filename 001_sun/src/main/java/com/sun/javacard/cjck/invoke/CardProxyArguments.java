package com.sun.javacard.cjck.invoke;

import com.sun.javacard.cjck.I18n;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * The options of a card test, as JCTCKEnvInterview.export and the test's executeArgs write them:
 * each option takes one value; -s (card service argument) and -capfile may repeat. The words
 * after "-scriptClass name" that are no option are that script's arguments. An unknown option,
 * an option without its value, or a missing -Test or -o throws IllegalArgumentException.
 */
public class CardProxyArguments {

    private static final List<String> OPTIONS = Arrays.asList("-s", "-C", "-mode", "-Test", "-o",
            "-classdir", "-exportdir", "-bundle_size", "-capfiledir", "-refcapfiledir", "-libdir",
            "-get_response_cla_byte", "-executeClass", "-capfile", "-M", "-TestCount", "-scriptClass");
    private static final String[] REQUIRED = {"-Test", "-o"};

    private final HashMap<String, String> values = new HashMap<String, String>();
    private final ArrayList<String> cardServiceArgs = new ArrayList<String>();
    private final ArrayList<String> capFiles = new ArrayList<String>();
    private final Vector<ScriptDefinition> scripts = new Vector<ScriptDefinition>();
    private ClassLoader loader;

    public CardProxyArguments(String[] args) throws IllegalArgumentException {
        ArrayList<String> scriptClasses = new ArrayList<String>();
        ArrayList<ArrayList<String>> scriptArgs = new ArrayList<ArrayList<String>>();
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            if (!OPTIONS.contains(option)) {
                if (scriptClasses.isEmpty()) {
                    throw new IllegalArgumentException(I18n.getString("unrecognized.option", option));
                }
                scriptArgs.get(scriptArgs.size() - 1).add(option);
                continue;
            }
            if (++i == args.length) {
                throw new IllegalArgumentException(I18n.getString("option.without.value", option));
            }
            if (option.equals("-s")) {
                cardServiceArgs.add(args[i]);
            } else if (option.equals("-capfile")) {
                capFiles.add(args[i]);
            } else if (option.equals("-scriptClass")) {
                scriptClasses.add(args[i]);
                scriptArgs.add(new ArrayList<String>());
            } else {
                values.put(option, args[i]);
            }
        }
        for (String option : REQUIRED) {
            if (!values.containsKey(option)) {
                throw new IllegalArgumentException(I18n.getString("missing.option", option));
            }
        }
        for (int i = 0; i < scriptClasses.size(); i++) {
            List<String> list = scriptArgs.get(i);
            scripts.add(new ScriptDefinition(scriptClasses.get(i), list.toArray(new String[list.size()]), getClassLoader()));
        }
    }

    private int getInt(String option, int defaultValue) {
        String value = values.get(option);
        return (value == null) ? defaultValue : Integer.decode(value);
    }

    /** The arguments given to the card service (-s). */
    public String[] getCardServiceArgs() {
        return cardServiceArgs.toArray(new String[cardServiceArgs.size()]);
    }

    public String getCardServiceClass() {
        return values.get("-C");
    }

    /** -mode: convert, install, loadcapfiles or loadclassfiles; install when not given. */
    public String getRunMode() {
        String mode = values.get("-mode");
        return (mode == null) ? "install" : mode;
    }

    /** The folder of the test (-Test names the test description or its folder). */
    public String getTestDir() {
        File test = new File(values.get("-Test"));
        return test.isDirectory() ? test.getPath() : test.getParent();
    }

    public String getOutputDir() {
        return values.get("-o");
    }

    public String getClassDir() {
        return values.get("-classdir");
    }

    public String getExportDir() {
        return values.get("-exportdir");
    }

    public int getBundleSize() {
        return getInt("-bundle_size", 0);
    }

    public String getCapFileDir() {
        return values.get("-capfiledir");
    }

    public String getRefCapFileDir() {
        return values.get("-refcapfiledir");
    }

    public String getLibraryRoot() {
        return values.get("-libdir");
    }

    /** The CAP files to load (-capfile). */
    public String[] getCapFiles() {
        return capFiles.toArray(new String[capFiles.size()]);
    }

    /** The high nibble of the CLA byte of GET RESPONSE. */
    public byte getGET_RESPONSE_CLA_BYTE() {
        return (byte) getInt("-get_response_cla_byte", 0);
    }

    public String getExecuteClass() {
        return values.get("-executeClass");
    }

    /** The number of test cases (-TestCount), which the card service is told at startTest. */
    public int getNuberOfReset() {
        return getInt("-TestCount", 0);
    }

    /** The applet configuration file (-M), in the test's folder. */
    public String getConfigFile() {
        String name = values.get("-M");
        return (name == null) ? null : Utils.getCanonicalName(getTestDir(), name);
    }

    /** The configuration files (*.cfg) of the libraries in the library root. */
    public Enumeration getLibConfigFiles() {
        Vector<String> retVal = new Vector<String>();
        File[] files = (getLibraryRoot() == null) ? null : new File(getLibraryRoot()).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".cfg")) {
                    retVal.add(file.getPath());
                }
            }
        }
        return retVal.elements();
    }

    /** The scripts to run (ScriptDefinition), in the order given. */
    public Enumeration getScriptFiles() {
        return scripts.elements();
    }

    public int getScriptFileCount() {
        return scripts.size();
    }

    /** No option names test cases to leave out. */
    public String[] getExcludedTestCases() {
        return new String[0];
    }

    /** No option asks to run the scripts when loading failed. */
    public boolean isLoadStatusIgnored() {
        return false;
    }

    /** No option asks to run a test once per card interface. */
    public boolean isDuplicatedByBothIO() {
        return false;
    }

    /** The settings of this run: the system properties that the java command line sets. */
    public Properties getProperties() {
        return System.getProperties();
    }

    /** The class path of this run. */
    public String getClassPath() {
        return System.getProperty("java.class.path");
    }

    /** Loads test classes (scripts) from -classdir, then from this program's class path. */
    public synchronized ClassLoader getClassLoader() {
        if (loader == null) {
            URL[] urls = new URL[0];
            try {
                if (getClassDir() != null) {
                    urls = new URL[] {new File(getClassDir()).toURI().toURL()};
                }
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e.toString());
            }
            loader = new URLClassLoader(urls, CardProxyArguments.class.getClassLoader());
        }
        return loader;
    }
}

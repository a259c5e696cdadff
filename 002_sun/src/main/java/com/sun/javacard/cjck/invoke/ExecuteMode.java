package com.sun.javacard.cjck.invoke;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.scripts.ScriptFailException;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javatest.Status;
import com.sun.javatest.lib.MultiStatus;

import java.util.Enumeration;

/**
 * ExecuteMode is a Runnable to run test scripts on embedded hardware.
 * After instantiation of all objects performs the ordinary test script
 * execution. In the context of the CardTest shares a common
 * CardServiceInterface (wrapper to real CardService).
 */
public abstract class ExecuteMode extends RunMode {

    protected CardProxyArguments args; /**< options and arguments specified by user */
    protected ConfigFileReader configFile; /**< Option file reader  */

    /**
     * Starts running this RunMode
     * @param args iterator of the options and arguments specified by user
     * @param configFile ConfigFileReader object iterating the configuration file
     * @return Status
     * @throws CardProxyException
     */
    @Override
    public Status run(CardProxyArguments args, ConfigFileReader configFile)
            throws CardProxyException {
        this.args = args;
        this.configFile = configFile;

        Status retVal = load();
        // A failed load stops the run unless the arguments say to ignore the load status.
        if (!retVal.isPassed() && !args.isLoadStatusIgnored()) {
            return retVal;
        }

        return executeTestScripts();
    }

    // self-intialization of this ExecuteMode
    protected abstract Status load() throws CardProxyException;

    /**
     * execute the test scripts set by the command line argument
     * @throws CardProxyException
     */
    protected Status executeTestScripts() throws CardProxyException {
        Enumeration e = args.getScriptFiles();
        // The same exclusion list is applied to every script.
        String[] excluded = args.getExcludedTestCases();

        while (e.hasMoreElements()) {
            JavaCardScript script = ((ScriptDefinition) e.nextElement()).loadScript();
            log(I18n.getString("process.script", getName(), script.getName()));

            // set excluded test cases for this script
            script.setExcludeEntries(excluded);

            if (script instanceof ConfiguredScript) {
                // set configuration file reader
                log(I18n.getString("set.configfilereader.for", getName(), script.getName()));
                ((ConfiguredScript) script).setConfigFileReader(configFile);
            }

            if (script instanceof CustomizableScript) {
                // set cardproxy argument iterator
                log(I18n.getString("set.cardproxyarg.for", getName(), script.getName()));
                ((CustomizableScript) script).setCardProxyArguments(args);
            }

            // run the script with specified CardService and PrintWriter
            Status status;

            if (script instanceof MultiTestScript) {
                status = runMultiTestScript((MultiTestScript) script);
            } else {
                status = script.run(cardService, logWriter, refWriter);
            }

            log(I18n.getString("script.status", getName(), status));
            ref(I18n.getString("script.status", getName(), status));
            // The first script that does not pass stops all remaining scripts.
            if (!status.isPassed()) {
                // abort all test cases in this script
                return status;
            }
        }

        return Status.passed("");
    }

    private Status runMultiTestScript(MultiTestScript script)
            throws CardProxyException {

        MultiStatus retVal = new MultiStatus();
        int count = script.getTestCaseCount();
        int bundle_size = args.getBundleSize();
        new StringBuffer();

        // Test cases are numbered from 1, and bundle size 0 disables reinstalling. With a bundle
        // size of 5, code is reinstalled before cases 5, 10, 15 and so on; with a bundle size of
        // 1, before every case except the first.
        for (int i = 1; i <= count; i++) {
            if (bundle_size != 0
                    && i != 1
                    && (i % bundle_size) == 0) {
                Status reloaded = reinstallCode(args, configFile);
                if (!reloaded.isPassed() && !args.isLoadStatusIgnored()) {
                    return reloaded;
                }
            }

            String id = I18n.getString("testcase.id.1", new Integer(i));
            try {
                Status current = script.runTestCase(i, cardService, logWriter, refWriter);
                ref(I18n.getString("multitest.testcase.status", new Integer(i), current));
                retVal.add(id, current);
            } catch (ScriptFailException e) {
                ref(I18n.getString("multitest.testcase.status", new Integer(i), e.getStatus()));
                retVal.add(id, e.getStatus());
            }
        }

        return retVal.getStatus();
    }

    /**
     * uninstall and reinstall the packages to the card, reset the card
     */
    protected Status reinstallCode(CardProxyArguments args, ConfigFileReader configFile)
            throws CardProxyException {

        log(I18n.getString("reinstall.code", getName()));

        // power down to ensure that no package is in active state
        cardService.powerDown();

        // end up the current session to reset the card
        cardService.stopTest();
        cardService.startTest(args.getOutputDir(), args.getNuberOfReset());

        // Reloading after the session restart puts the packages back on the reset card.
        return load();
    }

    protected String getFullCapFileName(String capname)
            throws CardProxyException {

        // Directories are searched in this order, and the first one where fileInfo returns
        // non-null wins. A null directory throws at once, so the directories after it are never
        // searched.
        String[] dirs = {
            args.getCapFileDir(),
            args.getLibraryRoot(),
            args.getRefCapFileDir()
        };

        for (int i = 0; i < dirs.length; i++) {
            String name = Utils.getCanonicalName(dirs[i], capname);
            String info = Utils.fileInfo(name);

            if (dirs[i] == null) {
                throw new CardProxyException(
                        I18n.getString("can.not.find.capfile", name, info));
            } else if (info != null) {
                return name;
            }
        }
        // This is reached only when none of the three directories holds the file.
        throw new CardProxyException(
                I18n.getString("can.not.find.capfile", capname, null));
    }
}

/*
 * Runs one execution pass. A load step supplied by the subclass puts code on the card. Each listed
 * script is then loaded, given the excluded test cases, given the config reader and proxy
 * arguments if it asks for them, and run against the card service. Scripts run in order, and the
 * first status that does not pass ends the pass. Multi-case scripts run one case at a time and may
 * reinstall code between bundles of cases. The run method sets the args and configFile fields that
 * every later step reads, so it must come first.
 */
package com.sun.javacard.cjck.invoke;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.scripts.ScriptFailException;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.OnCardException;
import com.sun.javacard.cjck.userinterface.OutOfMemoryOnCardException;
import com.sun.javatest.Status;
import com.sun.javatest.lib.MultiStatus;

import java.util.Enumeration;

public abstract class ExecuteMode extends RunMode
{
    protected CardProxyArguments args;
    protected ConfigFileReader configFile;

    public Status run(CardProxyArguments args, ConfigFileReader configFile)
        throws CardProxyException
    {
        this.args = args;
        this.configFile = configFile;

        Status retVal = load();

        // A failed load skips every script and returns the load status, unless the arguments say
        // load failures are ignored.
        return (retVal.isPassed() || args.isLoadStatusIgnored()) ? executeTestScripts() : retVal;
    }

    abstract protected Status load()
        throws CardProxyException;

    protected Status executeTestScripts()
        throws CardProxyException
    {
        Enumeration e = args.getScriptFiles();
        String[] excluded = args.getExcludedTestCases();

        while (e.hasMoreElements())
        {
            JavaCardScript script = ((ScriptDefinition)e.nextElement()).loadScript();

            log(I18n.getString("process.script", getName(), script.getName()));
            script.setExcludeEntries(excluded);

            // Both setters are called before the script's run call, so the script sees this pass's
            // reader and arguments when it starts.
            if (script instanceof ConfiguredScript)
            {
                log(I18n.getString("set.configfilereader.for", getName(), script.getName()));
                ((ConfiguredScript)script).setConfigFileReader(configFile);
            }
            if (script instanceof CustomizableScript)
            {
                log(I18n.getString("set.cardproxyarg.for", getName(), script.getName()));
                ((CustomizableScript)script).setCardProxyArguments(args);
            }
            // Multi-case scripts go through per-case execution so that one failing case does not
            // stop the others; plain scripts run in a single call.
            Status status = (script instanceof MultiTestScript)
            ? runMultiTestScript((MultiTestScript)script)
            : script.run(cardService, logWriter, refWriter);

            log(I18n.getString("script.status", getName(), status));
            ref(I18n.getString("script.status", getName(), status));

            // Returns the status of the first script that does not pass; later scripts are not
            // run.
            if (!status.isPassed())
                return status;
        }
        return Status.passed("");
    }

    private Status runMultiTestScript(MultiTestScript script)
    throws CardProxyException
    {
        MultiStatus retVal = new MultiStatus();

        int count = script.getTestCaseCount();
        int bundle_size = args.getBundleSize();
        StringBuffer sb;

        sb = new StringBuffer();

        // Cases are numbered from 1 to count inclusive.
        for (int i=1; i<=count; i++)
        {
            // Reload the code on the card after each bundle of test cases
            if (bundle_size != 0 && i != 1 && (i % bundle_size) == 0)
            {
                // With bundle_size 3 and count 7, code is reinstalled before cases 3 and 6, since
                // i % 3 == 0 and i != 1. A bundle size of 0 never reinstalls. A failed reload
                // returns the load status unless load failures are ignored.
                Status loadStatus = reinstallCode(args, configFile);
                if (!loadStatus.isPassed() && !args.isLoadStatusIgnored())
                    return loadStatus;
            }

            String id = I18n.getString("testcase.id.1", new Integer(i));
            try
            {
                Status current = script.runTestCase(i, cardService, logWriter, refWriter);
                ref(I18n.getString("multitest.testcase.status", new Integer(i), current));
                retVal.add(id, current);
            }
            catch (OutOfMemoryOnCardException e)
            {
                ref(I18n.getString("multitest.testcase.status", new Integer(i), e.getMessage()));
                // Out-of-memory on the card ends the whole multi-case run; the exception is
                // rethrown after the case is logged.
                throw e;
            }
            catch (OnCardException e)
            {
                ref(I18n.getString("multitest.testcase.status", new Integer(i), e.getMessage()));
                ref("Unexpected exception during TestCase Execution:" + e);
                // Any other on-card error is recorded as a failed case, and the loop goes on to
                // the next case.
                retVal.add(id, Status.failed("Unexpected:" + e.getMessage()));
            }
            catch (ScriptFailException e)
            {
                ref(I18n.getString("multitest.testcase.status", new Integer(i), e.getStatus()));
                // A script failure carries its own status, which becomes the result for this case.
                retVal.add(id, e.getStatus());
            }
        }
        return retVal.getStatus();
    }

    protected Status reinstallCode(CardProxyArguments args, ConfigFileReader configFile)
        throws CardProxyException
    {
        log(I18n.getString("reinstall.code", getName()));
        // Powers the card down and restarts the test session with the output directory and reset
        // count, then reruns the subclass load step.
        cardService.powerDown();
        cardService.stopTest();
        cardService.startTest(args.getOutputDir(), args.getNuberOfReset());
        return load();
    }

    protected String getFullCapFileName(String capname)
        throws CardProxyException
    {
        // Directories are searched in this order: CAP directory, library root, reference CAP
        // directory.
        String[] dirs = {args.getCapFileDir(), args.getLibraryRoot(), args.getRefCapFileDir()};
        for (int i=0; i<dirs.length; i++)
        {
            String name = Utils.getCanonicalName(dirs[i], capname);
            String info = Utils.fileInfo(name);
            // The first directory whose file info is non-null wins. A null directory ends the
            // search with an error, even if a later directory holds the file.
            if (dirs[i] == null)
            {
                throw new CardProxyException(I18n.getString("can.not.find.capfile", name, info));
            }
            else
            {
                if (info != null)
                {
                    return name;
                }
            }
        }
        // Reached only when all three directories are non-null and none of them holds the file.
        throw new CardProxyException(I18n.getString("can.not.find.capfile", capname, null));
    }
}

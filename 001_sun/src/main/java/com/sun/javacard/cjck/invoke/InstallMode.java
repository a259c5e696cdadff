package com.sun.javacard.cjck.invoke;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javatest.Status;

/**
 * Powers the card up and loads the test's CAP files (-capfile) onto the card with the applets that the configuration
 * file gives them, then runs the scripts.
 */
public class InstallMode extends ExecuteMode
{
    protected Status load()
        throws CardProxyException
    {
        // The card is powered up before installing; reinstallCode powers it down first.
        cardService.powerUp();
        String[] capFiles = args.getCapFiles();
        for (int i = 0; i < capFiles.length; i++)
        {
            String name = getFullCapFileName(capFiles[i]);
            if (!cardService.installCAPFile(configFile.getPropertiesByCapFile(capFiles[i]), name, args.getOutputDir()))
            {
                return Status.failed(I18n.getString("installcapfile.failed", name));
            }
        }
        return Status.passed("");
    }

    public String getName()
    {
        return "InstallMode";
    }
}

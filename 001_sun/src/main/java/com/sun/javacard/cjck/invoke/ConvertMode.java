package com.sun.javacard.cjck.invoke;

import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javatest.Status;

import java.util.Enumeration;

/**
 * Converts each package of the configuration file from -classdir into -o, with the export
 * files of -exportdir, and logs the CAP file that the card service made; a failed conversion
 * throws. A package without a version gets 1.0.
 */
public class ConvertMode extends RunMode
{
    public Status run(CardProxyArguments args, ConfigFileReader configFile)
        throws CardProxyException
    {
        for (Enumeration e = configFile.getPackages(); e.hasMoreElements();)
        {
            String name = (String)e.nextElement();
            String version = configFile.getPackageVersion(name);
            String[] parts = ((version == null) ? "1.0" : version).split("\\.");
            ref(cardService.convertPackage(name, configFile.getPackageAID(name),
                    Integer.parseInt(parts[0]), (parts.length > 1) ? Integer.parseInt(parts[1]) : 0,
                    args.getClassDir(), args.getExportDir(), configFile.isExportMap(name),
                    args.getOutputDir(), configFile.getApplets(name)));
        }
        return Status.passed("");
    }

    public String getName()
    {
        return "ConvertMode";
    }
}

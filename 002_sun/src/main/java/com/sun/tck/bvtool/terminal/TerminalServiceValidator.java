package com.sun.tck.bvtool.terminal;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.invoke.CardProxyArguments;
import com.sun.javacard.cjck.invoke.ConfigFileReader;
import com.sun.javacard.cjck.invoke.InstallMode;
import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.ValidationException;
import com.sun.tck.bvtool.etsi.gp.GPOverETSICardService;
import com.sun.tck.jc.javatest.services.BVTDiscoveryUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;

/**
 * Card service validator specific implementation to be used in multi terminal
 * environment.
 */
public class TerminalServiceValidator {

    /**
     * Set only by setValidationService; validate needs that call first.
     */
    private static boolean isInitialized;

    /**
     * Root location of test suite
     */
    private static String testSuiteRoot;

    /**
     * Working directory
     */
    private static String workingDir;

    /**
     * Service used during validation process
     */
    private static TerminalCardService validationService;

    /**
     * The base service provider.
     */
    private static CJCKCardService baseService;

    /**
     * Arguments
     */
    private static CardProxyArguments args;
    
    
    private static ConfigFileReader configFile;

    private static String[] initializationArgs;

    /**
     * @return initialization status. If false then there is no any information
     * about root location available.
     */
    public static boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Setup root dir
     */
    public static void setTSRoot(String tsRoot) {
        testSuiteRoot = tsRoot;
    }

    /**
     * Setup working directory
     */
    public static void setWorkingDir(String wDir) {
        // Stored with '/' separators and passed into the card proxy arguments as is.
        workingDir = wDir.replace(File.separatorChar, '/');
    }

    /**
     * Setup platform-specific file separators
     */
    private static String path(String path) {
        return path.replace('/', File.separatorChar);
    }

    /**
     * setTSRoot and setWorkingDir must be called first. The argument list is built here by string
     * concatenation, and a null root yields paths starting with "null".
     */
    public static void setValidationService(TerminalCardService service, String[] initArgs) {
        validationService = service;
        initializationArgs = initArgs;
        baseService = service.getBaseCardService();

        // compile arguments
        args = getCardProxyArguments();

        // Trigger initialization of environment
        StringWriter buff = new StringWriter();
        PrintWriter out = new PrintWriter(buff);
        // Read errors are printed into the buffer and logged, not thrown; isInitialized becomes
        // true even then.
        configFile = new ConfigFileReader(out, out);
        try {
            Enumeration e = args.getLibConfigFiles();
            while (e.hasMoreElements()) {
                configFile.read((String) e.nextElement());
            }

            // scan local configuration file and get other options
            configFile.read(args.getConfigFile());
        } catch (IOException ex) {
            ex.printStackTrace(out);
        } finally {
            out.flush();
            BVTDiscoveryUtils.getLogger().log("service-validator", buff.toString());
        }

        isInitialized = true;
    }
    
    private static CardProxyArguments getCardProxyArguments() {
        return new CardProxyArguments(new String[]{
            "-Test",
            testSuiteRoot + path("/tests/check/card/TestApplet.html"),
            "-o",
            workingDir,
            "-classdir",
            testSuiteRoot + path("/classes"),
            "-exportdir",
            testSuiteRoot + path("/export_files"),
            "-bundle_size",
            "0",
            "-capfiledir",
            testSuiteRoot + path("/tests/check/card/TestApplet.html"),
            "-libdir",
            testSuiteRoot + path("/src/share/libs"),
            "-get_response_cla_byte",
            "0",
            "-executeClass",
            "com.sun.javacard.cjck.tests.check.card.TestApplet",
            "-capfile",
            "card.cap",
            "-M",
            "TestApplet.cfg",
            "-TestCount",
            "1"
        });
    }

    /**
     * Validates the card service by running the test applet on the specified terminal.
     */
    public static boolean validate(StatefulCardTerminal terminal) throws ValidationException {

        StringWriter buff = new StringWriter();
        PrintWriter out = new PrintWriter(buff);

        // set validation service parameters
        validationService.init(initializationArgs, out, out);
        validationService.setCardTerminal(terminal);
        baseService = validationService.getBaseCardService();

        // Now perform validation
        InstallMode mode = new InstallMode();
        mode.init(out, out, validationService);

        if (baseService instanceof GPOverETSICardService) {
            try {
                ((GPOverETSICardService) baseService).setCard(terminal.getInsertedCard());
            } catch (Exception e) {
                e.printStackTrace(out);
                out.flush();
                BVTDiscoveryUtils.getLogger().log("service-validator", buff.toString());
                return false;
            }
        }

        try {
            boolean status;
            try {
                // scan local library files automatically
                Enumeration e = args.getLibConfigFiles();
                while (e.hasMoreElements()) {
                    // The configuration files are read again on every call.
                    configFile.read((String) e.nextElement());
                }

                // scan local configuration file and get other options
                configFile.read(args.getConfigFile());

                status = mode.run(args, configFile).isPassed();
            } finally {
                // This cleanup runs, in this order, whether or not the test threw, each step even
                // when the one before it throws; deleteInstalledPackages also resets the card first.
                try {
                    validationService.deleteInstalledPackages();
                } finally {
                    try {
                        validationService.powerDown();
                    } finally {
                        validationService.stopTest();
                    }
                }
            }

            return status;
        } catch (Throwable t) {
            t.printStackTrace(out);
            out.println();
            // Any Throwable, including one from cleanup, is wrapped in a ValidationException after
            // its trace is written to the buffer.
            throw new ValidationException(I18n.getString("validation.throwable", t));
        } finally {
            out.flush();
            // The buffered output is logged on both the normal path and the exception path.
            BVTDiscoveryUtils.getLogger().log("service-validator", buff.toString());
        }
    }
}

/*
 * Validates a terminal by running one fixed check applet through the registered card service, and
 * reports whether the run passed. setTSRoot and setWorkingDir must be called before
 * setValidationService, because it reads configuration files whose paths are built from both
 * values. validate then reuses that static configuration and service for every terminal it is
 * given. Output from configuration reading and from each validation run is gathered in a string
 * buffer and written to the logger under "service-validator".
 */
package com.sun.tck.bvtool.terminal;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.invoke.CardProxyArguments;
import com.sun.javacard.cjck.invoke.ConfigFileReader;
import com.sun.javacard.cjck.invoke.InstallMode;
import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.ValidationException;
import com.sun.javatest.Status;
import com.sun.tck.bvtool.etsi.gp.GPOverETSICardService;
import com.sun.tck.jc.javatest.services.BVTDiscoveryUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;

public class TerminalServiceValidator {

  private static boolean isInitialized = false;

  private static String testSuiteRoot;

  private static String workingDir;

  private static TerminalCardService validationService;

  private static CJCKCardService baseService;

  private static ConfigFileReader configFile;

  private static boolean isConfigFileInitialized = false;

  private static String[] initializationArgs;

  public static boolean isInitialized() {
    return isInitialized;
  }

  public static void setTSRoot(String tsRoot) {
    testSuiteRoot = tsRoot;
  }

  public static void setWorkingDir(String wDir) {
    // Normalized to '/' separators, so on Windows "C:\work" becomes "C:/work".
    workingDir = wDir.replace(
        java.io.File.separatorChar,
        '/');
  }

  /**
   * Turns the fixed '/'-style suffixes below into platform paths, so "/classes" becomes "\classes"
   * on Windows.
   */
  private static String path(String path) {
    return path.replace('/', File.separatorChar);
  }

  /**
   * validate uses the service and arguments stored here, so this must run first.
   */
  public static synchronized void setValidationService(TerminalCardService service,
      String[] initArgs) {
    validationService = service;
    initializationArgs = initArgs;
    baseService = service.getBaseCardService();
    // If reading fails, the config flag stays false and validate reads the files again.
    initConfigFile();
    isInitialized = true;
  }

  /**
   * Library config files are read first, then the main config file, all into one shared
   * ConfigFileReader. After the first success, later calls return at once. An IOException is only
   * logged; the flag stays unset, so the next call builds a new reader and reads again.
   */
  private static void initConfigFile() {
    if (isConfigFileInitialized) {
      return;
    }
    CardProxyArguments args = getCardProxyArguments();
    StringWriter buff = new StringWriter();
    PrintWriter out = new PrintWriter(buff);
    configFile = new ConfigFileReader(out, out);
    try {
      Enumeration e = args.getLibConfigFiles();
      while (e.hasMoreElements()) {
        configFile.read((String) e.nextElement());
      }
      configFile.read(args.getConfigFile());
      isConfigFileInitialized = true;
    } catch (IOException ex) {
      ex.printStackTrace(out);
      return;
    } finally {
      out.flush();
      BVTDiscoveryUtils.getLogger().log("service-validator", buff.toString());
    }
  }

  /**
   * Built fresh on each call from testSuiteRoot and workingDir, asking for a single run
   * (-TestCount 1) of the TestApplet check using card.cap.
   */
  private static CardProxyArguments getCardProxyArguments() {
    return new CardProxyArguments(new String[] {
            "-Test",
            testSuiteRoot
        + path("/tests/check/card/TestApplet.html"),
            "-o", workingDir, 
            "-classdir", testSuiteRoot + path("/classes"),
            "-exportdir",
            testSuiteRoot + path("/export_files"),
            "-bundle_size", "0",
            "-capfiledir",
            testSuiteRoot + path("/tests/check/card/TestApplet.html"),
            "-libdir",
            testSuiteRoot + path("/src/share/libs"), "-get_response_cla_byte",
            "0", "-executeClass",
            "com.sun.javacard.cjck.tests.check.card.TestApplet", "-capfile",
            "card.cap", "-M", "TestApplet.cfg", "-TestCount", "1"});
  }

  public static synchronized boolean validate(StatefulCardTerminal terminal)
      throws ValidationException {
    StringWriter buff = new StringWriter();
    PrintWriter out = new PrintWriter(buff);
    validationService.init(initializationArgs, out, out);
    validationService.setCardTerminal(terminal);
    // Fetched again after setCardTerminal, so it reflects the service bound to this terminal.
    baseService = validationService.getBaseCardService();
    InstallMode mode = new InstallMode();
    mode.init(out, out, validationService);
    // Only a GPOverETSICardService gets the inserted card. A failure here returns false rather
    // than throwing, and the log is written before returning.
    if (baseService instanceof GPOverETSICardService) {
      try {
        // Init the card object.
        ((GPOverETSICardService) baseService).setCard(terminal.getInsertedCard());
      } catch (Exception e) {
        e.printStackTrace(out);
        out.flush();
        BVTDiscoveryUtils.getLogger().log("service-validator", buff.toString());
        return false;
      }
    }
    try {
      initConfigFile();
      validationService.startTest(workingDir, 1);
      try {
        Status status = mode.run(getCardProxyArguments(), configFile);
        // Any status other than passed gives false; cleanup in the finally block still runs first.
        return status.isPassed();
      } finally {
        // Package cleanup, power-down and stopTest always run, each even when the one before
        // throws. Any Throwable is rethrown as a ValidationException.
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
    } catch (Throwable t) {
      t.printStackTrace(out);
      out.println();
      throw new ValidationException(I18n.getString("validation.throwable", t));
    } finally {
      out.flush();
      BVTDiscoveryUtils.getLogger().log("service-validator", buff.toString());
    }
  }

}

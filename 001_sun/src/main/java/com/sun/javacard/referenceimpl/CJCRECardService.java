package com.sun.javacard.referenceimpl;

import com.sun.javacard.apduio.Apdu;
import com.sun.javacard.apduio.CadClient;
import com.sun.javacard.apduio.TLP224Exception;
import com.sun.javacard.apdutool.ParseException;
import com.sun.javacard.apdutool.ScriptCommand;
import com.sun.javacard.apdutool.ScriptParser;
import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.scripts.ScriptFailException;
import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.CommunicationService;
import com.sun.javacard.cjck.userinterface.DeploymentException;
import com.sun.javacard.cjck.userinterface.FrameworkException;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.tck.bvtool.terminal.StatefulCardTerminal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/** This class implements interaction with Java Card runtime environment
 * reference implementation (RI).
 *
 * @see com.sun.javacard.cjck.userinterface.CJCKCardService
 */
public class CJCRECardService implements CJCKCardService
{
    // options
    /** the name of option that defines the debug level */
    public static final String OPT_DEBUG_LEVEL = "DEBUG_LEVEL";

    /** the name of option that defines the location of the CJCRE implementation */
    public static final String OPT_RI = "RI";

    /** the name of option that defines the command to start CJCRE implementation */
    public static final String OPT_RI_RUN = "RI_RUN";

    public static final String OPT_COMVERTER_PREFIX = "-PC";
    public static final String OPT_CREF_PREFIX = "-PV";
    public static final String OPT_APDUTOOL_PREFIX = "-PA";
    public static final String OPT_SCRIPTGEN_PREFIX = "-PS";

    /** the name of option that defines the transport protocol */
    public static final String OPT_TRANSPORT_PROTOCOL = "TP";

    /** Option for using the T=0 protocol */
    public static final String T0_PROTOCOL_OPTION = "t0";
    /** Option for using the T=1 protocol */
    public static final String T1_PROTOCOL_OPTION = "tdual";

    public static final Boolean INT_SUPPORT = new Boolean("true");
    public static final Integer MAJOR_VERSION = new Integer(2);
    public static final Integer MAX_NVRAM = new Integer(4096);
    public static final Integer MAX_STACK = new Integer(256);
    public static final Integer MAX_TRANSIENT_RAM = new Integer(128);
    public static final Integer MINOR_VERSION = new Integer(2);
    public static final String API_VERSION = "2.2.1";
    public static final String BUILD_DATE = "10/08/03";
    public static final String BUILD_VERSION = "@(#)";

    /** This variable shows if the C-JCRE process is running */
    protected boolean crefRunning = false;
    protected int basePort = 0;
    /** Flag marking that this service is the main communication service for a test session */
    protected boolean isMainCommunicationService = false;

    //--------------------------------------------------------------
    // Begin of Variables for C-JCRE proxy
    //--------------------------------------------------------------

    /** Name of this class (used in error messages) */
    public static final String MYNAME = "CJCRECardService";
    /** Name of the proxy that is implemented by this class */
    public static final String PROXY_NAME = "CJCRECardService";
    /** Version of the proxy implemented by this class */
    public static final String PROXY_VERSION = "2.2.1";
    /** Release of the CJCK this proxy was targeted against*/
    public static final String RELEASE_VERSION = "2.2.1";
    /** Time to wait after failed activity before retrying it */
    public static final long SLEEP_TIME = 50;

    //--------------------------------------------------------------
    // Begin of Variables for reference implementation
    //--------------------------------------------------------------

    /** The working directory used to run the converter, the cref, etc. */
    protected String workingDir;

    protected String classpath = "";
    protected static final String CONVERTER_CLASSNAME =
        "com.sun.javacard.converter.Converter";
    protected static final String DEFAULT_CONFIG_FILE_NAME = "cjcretemp.cfg";
    protected static final String DEFAULT_HOST_NAME = "localhost";
    protected static final String FILE_SEPARATOR = System.getProperty("file.separator");
    protected static final String JAVA_HOME = System.getProperty("java.home");
    /**
     * The list ends with "-classpath", so users must add the classpath value next. Callers clone
     * it, which leaves the shared static list unchanged.
     */
    protected static ArrayList JAVA_COMMAND = new ArrayList<>();

    protected static final String JAVA_VERSION;
    protected static final String JCRE_OPTION_RESTART = "-i";
    protected static final String JCRE_OPTION_SAVE = "-o";
    protected static final String JCRE_STATE_FILENAME = "JCRE-EEPROM-SAVE-";

    protected static final String JCRE_STATE_FILENAME_SUFFIX = ".dat";
    protected static final String REFIMPL_NAME = "C-JCRE";
    protected static final String SCRIPTGEN_CLASSNAME =
        "com.sun.javacard.scriptgen.Main";
    protected static final String SCRIPT_COMMENT = "//";
    protected static final String SCRIPT_FILE_SUFFIX = ".script.txt";
    protected static final int DEFAULT_DEBUG_LEVEL = 2;
    protected static final int DEFAULT_PORT = 9025;
    protected static final int MAX_ATTEMP = 2000;
    protected static final int CREF_CONNECT_ATTEMPTS = 100;
    protected static final int CREF_RESTART_ATTEMPTS = 10;
    protected static final int SW_RETURN = 0x9000;
    protected static String[] EXEC_ENVIRONMENT = null;

    /**
     * The cleanup flag for the process working directory.
     */
    protected boolean isCleanTempFiles = true;
    /**
     * Sent unchanged by selectInstaller and installCAPFile. Every caller requires 0x9000 back.
     */
    protected static final byte[] SELECT_INSTALLER_APDU =
    {
        (byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x00, (byte)0x09,
        (byte)0xA0, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x62,
        (byte)0x03, (byte)0x01, (byte)0x08, (byte)0x01, (byte)0x7f
    };

    protected BufferedInputStream bin;
    protected BufferedOutputStream bos;
    protected Socket sock;
    protected int port = 0;

    protected boolean poweredUp = false;
    protected int recvApduNum;
    protected int sendApduNum;

    protected ArrayList converter_options = new ArrayList();
    protected ArrayList cref_options = new ArrayList();
    protected ArrayList apdutool_options = new ArrayList();
    protected ArrayList scriptgen_options = new ArrayList();

    static
    {
        JAVA_COMMAND.add(JAVA_HOME + FILE_SEPARATOR + "bin" + FILE_SEPARATOR
            + "java");
        JAVA_COMMAND.add("-classpath");
        JAVA_VERSION = System.getProperty("java.version");
    }

    protected CadClient cad;

    protected Logger log;

    protected ProcessManager manager;

    public CJCRECardService() {}

    /**
     * This constructor only remembers the given port.
     *
     */
    public CJCRECardService(int port) throws IOException
    {
        // Connections go to basePort through getPort, not to this field.
        this.port = port;
    }

    /*--------------------------------------------------------------
     * Begin of Proxy API related methods
     * -------------------------------------------------------------
     */

    protected Properties serviceProperties = new Properties();

    protected int proxyStartCount = 0;

    protected long taskTimeout = 0;

    protected ProcessManager.Descriptor currentProcDescriptor;

    protected byte transportProtocol;

    protected String transportProtocolName = "T0";

    protected String[] args;
    protected PrintWriter out;
    protected PrintWriter ref;
    protected CJCRECardService contactlessService;

    /**
     * This method starts a test.
     * <p>The <code>workingDir</code> argument specifies a directory under
     * which temporary files can be put.  Saved C-JCRE state files left in
     * this directory are deleted.
     * @param workingDir a directory location
     */
    public void startTest(String workingDir, int numberOfExecutions) throws FrameworkException
    {
        this.workingDir = workingDir;
        log.log(I18n.getString("start.test", workingDir), 1);

        if (contactlessService != null)
            contactlessService.workingDir = workingDir;
        // This runs after workingDir has been copied to the contactless service, so both use the
        // directory being cleaned.
        cleanupWorkingDir();
    }

    /**
     * This method ends a test: it closes the script file, deletes the
     * temporary files and stops the C-JCRE processes.
     */
    public void stopTest() throws FrameworkException
    {
        log.log(I18n.getString("stop.test"), 1);

        if (script_file != null)
            script_file.close();

        if (isCleanTempFiles)
        {
            // Entries are file path strings, and deletion failures are ignored.
            for (Iterator e = tempFiles.iterator(); e.hasNext();)
            {
                try
                {
                    new File((String)e.next()).delete();
                }
                catch (Throwable t) {}
            }
        }

        for (Iterator e = tempFiles.iterator(); isCleanTempFiles && e.hasNext();)
        {
            try
            {
                new File((String)e.next()).delete();
            }
            catch (Throwable t) {}
        }

        //stop cref
        if (getCurrentProcDescriptor() != null)
        {
            // The current process is closed first, then every process the manager still holds.
            getCurrentProcDescriptor().close(true);
        }
        manager.closeAllProcesses();
    }

    /**
     * This method starts the C-JCRE process and powers up the card.
     */
    public void powerUp() throws FrameworkException
    {
        if (poweredUp)
        {
            log.log(I18n.getString("already.power.up"), 1);
            return;
        }

        if (script_file != null)
            script_file.println(I18n.getString("power.up"));

        log.log(I18n.getString("powerup.up.start"), 0);
        startProxy();
        if (cad == null)
        {
            //this is so that FindBugs can ignore this NPE. In fact, startProxy
            //will surely throw an exception if cad is null at that point.
            return;
        }
    }

    /**
     * This method powers down the card and stops the C-JCRE process.
     */
    public void powerDown() throws FrameworkException
    {
        log.log(I18n.getString("power.down"), 1);
        if (!poweredUp)
        {
            log.log(I18n.getString("not.powered.up.yet"), 1);
            return;
        }

        if (script_file != null)
            script_file.println(I18n.getString("power.down.1"));

        // A higher send count means the last APDU was never answered. The hang is logged and the
        // counts are evened out so the next session starts level.
        if (sendApduNum > recvApduNum)
        {
            log.log(I18n.getString("proxy.hung.failed", new Integer(sendApduNum)),
                    1);
            recvApduNum = sendApduNum;
        }
        if (cad == null)
        {
            // nothing to power down without a CAD client
            return;
        }

        try
        {
            if (cad != null)
                powerDownCad();
        }
        catch (TLP224Exception e)
        {
            log.log(I18n.getString("power.down.exception", e),
                    1);
        }
        catch (IOException e)
        {
            // After an IOException the power-down is tried once more, and a second failure is
            // ignored. stopCref runs either way.
            try
            {
                powerDownCad();
            }
            catch (TLP224Exception e1)
            {
            }
            catch (IOException e1)
            {
            }
            log.log(I18n.getString("power.down.exception", e),
                    1);
        }
        stopCref();

        log.log(I18n.getString("proxy.has.powered.down"), 1);
        poweredUp = false;
    }

    public void stopCref() throws FrameworkException
    {
        closeSocket(sock);
        stopProxy();
    }

    /** Powers the C-JCRE down and then up again. */
    public void reset() throws FrameworkException
    {
        log.log(I18n.getString("reset.cjcre.process"), 1);
        // powerUp after powerDown goes through startProxy, so the new process restores the state
        // saved by the one just stopped.
        powerDown();
        powerUp();
    }

    /** Runs the converter.
     *
     * @param packageName the name of the package being converted.
     * @param packageAid the package AID.
     * @param majorVersion the major version to set in the Converted
     * Applet.
     * @param minorVersion the minor version to set in the Converted
     * Applet.
     * @param apa the properties of the applets in the package.
     *
     * @return the cap filename generated.
     */
    public String convertPackage(String packageName,
                                 AppletID packageAid,
                                 int majorVersion,
                                 int minorVersion,
                                 String classRootDir,
                                 String exportRootDir,
                                 boolean isExportMap,
                                 String outputDir,
                                 AppletProperties[] apa)
        throws FrameworkException
    {
        log.log(I18n.getString("convert.package"), 0);
        log.log(I18n.getString("preparing.convert.package",
                        new Object[] {packageName,
                            new Integer(majorVersion),
                            new Integer(minorVersion),
                            converter_options}),
            0);
        log.log(I18n.getString("convert.package.info",
                new Object[]{classRootDir, exportRootDir,
                    (isExportMap)? Boolean.TRUE: Boolean.FALSE, outputDir}),
                0);

        // construct the converter command
        ArrayList cmd = (ArrayList)JAVA_COMMAND.clone();
        // This must directly follow the "-classpath" that ends JAVA_COMMAND.
        cmd.add(classpath);
        cmd.add(CONVERTER_CLASSNAME);
        cmd.add("-exportpath");
        cmd.add(exportRootDir);
        if (isExportMap) {
            cmd.add("-exportmap");
        }
        cmd.add("-classdir");
        cmd.add(classRootDir);

        for(int i=0; i<apa.length; i++)
        {
            AppletProperties ap = apa[i];
            cmd.add("-applet");
            cmd.add(convertAID(ap.getAID(), "0x", ":"));
            cmd.add(ap.getClassName());
        }

        cmd.add("-d");
        cmd.add(outputDir);
        cmd.add("-out");
        cmd.add("JCA");
        cmd.add("EXP");
        cmd.add("CAP");
        cmd.addAll(converter_options);
        // should be the last
        cmd.add(packageName);
        cmd.add(convertAID(packageAid, "0x", ":"));
        cmd.add(Integer.toString(majorVersion) + "." +
                Integer.toString(minorVersion));

        // The exit status is only logged. Success is judged by whether the CAP file exists
        // afterwards.
        doExec("Converter", cmd, taskTimeout, 0);

        // For example, outputDir "out" and package "com.x.pkg" give out/com/x/pkg/javacard/pkg.cap
        // on '/' systems. A package with no dot uses the whole name, because lastIndexOf returns
        // -1 and +1 makes the start 0.
        String capFile = outputDir + FILE_SEPARATOR + packageName.replace('.', File.separatorChar)
                + FILE_SEPARATOR + "javacard" + FILE_SEPARATOR + packageName.substring(packageName.lastIndexOf(".") + 1, packageName.length())
                + ".cap";

        if (!new File(capFile).exists()) {
            throw new FrameworkException(I18n.getString("capfile.creation.exception"));
        }

        return capFile;
    }

    String convertAID(AppletID aid, String prefix, String suffix)
        throws FrameworkException
    {
        StringBuffer newAID = new StringBuffer();
        byte[] aidba = aid.getBytes();
        if(aidba.length > 0)
        {
            newAID.append(prefix);
            // The & 0xff stops sign extension: without it, byte 0xA0 would print as ffffffa0. Hex
            // digits are not padded, so bytes {0xA0, 0x05} with "0x" and ":" give "0xa0:0x5". An
            // empty AID gives "".
            newAID.append(Integer.toHexString(aidba[0] & 0xff));
        }

        for(int i=1; i<aidba.length; i++)
        {
            newAID.append(suffix);
            newAID.append(prefix);
            newAID.append(Integer.toHexString(aidba[i] & 0xff));
        }

        return newAID.toString();
    }

    /** Load class files specified by the parameters into the storage of the Java Card.
     * <br><br>For this reference implementation, just throw exception!!!.
     */
    public boolean loadClassFileApplets(String packages[],
                                        AppletProperties appletPropertiesArray[],
                                        String rootDirectory,
                                        String output)
        throws DeploymentException
    {
        throw new DeploymentException(I18n.getString("loadclassfileapplet.not.applicable"));
    }

    /** Load files specified by the parameters into the storage of the Java Card.
     * <br>For this reference implementation, just throw exception!!!.
     */
    public boolean loadCapFileApplets(String capfiles[],
                               AppletProperties appletPropertiesArray[],
                               String output)
        throws DeploymentException
    {
        throw new DeploymentException(I18n.getString("loadcapfileapplet.not.applicable"));
    }

    protected HashSet tempFiles = new HashSet();
    private PrintWriter script_file;

    public boolean installCAPFile(AppletProperties[] appletPropertiesArray,
                                  String aCAPFileName, String outputDir)
    throws DeploymentException
    {
        try
        {
            // The substring keeps the leading separator of the CAP name. So outputDir "out" and
            // "a/b/x.cap" give "out//x.cap.script.txt" on '/' systems. If the CAP name has no
            // FILE_SEPARATOR, substring(-1) throws, and that is reported as
            // DeploymentException("Unknown").
            String scriptFileName = outputDir + FILE_SEPARATOR
                    + aCAPFileName.substring(aCAPFileName.lastIndexOf(FILE_SEPARATOR))
                    + SCRIPT_FILE_SUFFIX;
            tempFiles.add(scriptFileName);

            // Run scriptgen to generate the script for cap to be installed.
            ArrayList cmd = (ArrayList)JAVA_COMMAND.clone();
            cmd.add(getClassPath());
            cmd.add(SCRIPTGEN_CLASSNAME);
            cmd.addAll(scriptgen_options);
            cmd.add("-o");
            cmd.add(scriptFileName);
            cmd.add(aCAPFileName);

            // scriptgen runs before the powered-up check, so the script file is produced even when
            // the call then fails.
            doExec("scriptgen", cmd, taskTimeout, 1);

            if (! poweredUp)
            {
                throw new DeploymentException(I18n.getString("invoke.installcapfile.before.powerup"));
            }
            boolean retVal = true;

            // attempt to select the installer -- make sure JCRE responding
            // to APDUs.
            Apdu selectInstallerApdu = convertToApdu(new CommandAPDU(SELECT_INSTALLER_APDU));
            // If the first select or any script command fails its status check, installation stops
            // with false and no applet instances are created.
            try
            {
                sendInternalAPDU(selectInstallerApdu, SW_RETURN);
                log.log(I18n.getString("send.create.applet.command"), 0);
                processScriptFile(scriptFileName);
            }
            catch (ScriptFailException e)
            {
                log.log(e.toString(), 3);
                return false;
            }

            for (int i = 0; i < appletPropertiesArray.length; i++)
            {
                try
                {
                    log.log(I18n.getString("try.install.capfile.name", appletPropertiesArray[i].getClassName()), 1);

                    // Select the installer.
                    sendInternalAPDU(selectInstallerApdu, SW_RETURN);

                    // Build and install an applet instance.
                    byte[] aid = appletPropertiesArray[i].getAID().getBytes();
                    // Layout: 5 header bytes, an AID length byte, the AID, a 0x00 byte, and a
                    // final 0x7f byte sent as Le. Lc counts the length byte, the AID and the 0x00
                    // byte. For a 5-byte AID the array is 13 bytes and Lc is 7.
                    byte[] command = new byte[aid.length + 8];
                    command[0] = (byte)0x80;  // CLA
                    command[1] = (byte)0xb8;  // INS
                    command[2] = 0x00;
                    command[3] = 0x00;
                    command[4] = (byte)(aid.length + 2);
                    command[5] = (byte)aid.length;
                    System.arraycopy(aid, 0, command, 6, aid.length);
                    command[command.length - 2] = 0x00;
                    command[command.length - 1] = 0x7f;
                    Apdu cApdu = convertToApdu(new CommandAPDU(command));
                    // Assume it is fine to continue as default....
                    retVal = ((sendInternalAPDU(cApdu).sw() == SW_RETURN) ?
                            retVal : false);
                }
                catch (ScriptFailException e)
                {
                    log.log(e.toString(), 3);
                    retVal = false;
                }
            }
            // This last select is not inside the per-applet catch. A wrong status here ends up as
            // DeploymentException("Unknown") from the outer catch.
            sendInternalAPDU(selectInstallerApdu, SW_RETURN);
            return retVal;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            e.printStackTrace(out);
            throw new DeploymentException("Unknown");
        }
    }

    /** Process the specified script command file with this card service.
     * This command support the following command only:
     *
     * //             Signifies a comment. The tool ignores
     *                any characters found after this sequence.
     * sleep(millis)  Deactivates this script for the
     *                designated number of milliseconds.
     * powerup();     Signals this service to enter powered up state.
     * powerdown();   Signals this service to enter powered down state.
     * [APDU];        Sends the APDU to the service.
     */
    public void processScriptFile(String scriptFileName)
        throws FrameworkException, DeploymentException, ScriptFailException
    {
        // first, open the script file
        InputStream inputStream;
        ScriptParser parser;
        try
        {
            inputStream = new BufferedInputStream(new FileInputStream(scriptFileName));
            parser = new ScriptParser(inputStream);
        }
        catch (IOException e)
        {
            log.log(e.toString(), 3);
            throw new FrameworkException(I18n.getString("open.script.file.exception", e));
        }

        try
        {
            int apduCount = 0;
            ScriptCommand cmd;
            while ((cmd = parser.getScriptCommand()) != null)
            {
                switch (cmd.getType())
                {

                    case 5 :
                        log.log(SCRIPT_COMMENT + cmd.getData(), 2);
                        break;

                    case 3:
                        try
                        {
                            // The sleep data is expected to be an Integer of milliseconds. An
                            // interrupt just ends the pause early.
                            Thread.sleep(((Integer)cmd.getData()).intValue());
                        }
                        catch (InterruptedException e)
                        {
                            // do nothing
                        }
                        break;

                    case 1:
                        powerUp();
                        break;

                    case 2:
                        powerDown();
                        break;

                    case 4:
                        // Every APDU in a script must return 0x9000, or the script stops with
                        // ScriptFailException.
                        sendInternalAPDU((Apdu)cmd.getData(), SW_RETURN);
                        break;

                    default:
                        // The command is none of the above. This is not
                        // supposed to happen.
                        throw new ParseException(I18n.getString("unknown.script.command"));

                    } // end of switch statement
            } // end of parsing script file.
        }  // end of try block
        catch (ScriptFailException e)
        {
            // ScriptFailException is rethrown unchanged so callers can tell a wrong status word
            // from other failures. This catch must stay ahead of the general Exception catch,
            // which wraps everything else as DeploymentException.
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            e.printStackTrace(out);
            log.log(I18n.getString("install.failed.with.exception", e), 3);
            throw new DeploymentException(e.toString());
        }
        finally
        {
            try { inputStream.close(); }
            catch (IOException e) {  /* do nothing */ }
        }
    }

    protected void startCref() throws FrameworkException
    {
        ArrayList command = new ArrayList();
        command.add(getRunCommand());
        // cref -i INPUT_FILE -o OUTPUT_FILE -z -p PORT
        // -i INPUT_FILE doesn't apply to the first time
        // -o OUTPUT_FILE applies to all the time but the file name must be
        // changed
        command.addAll(cref_options);
        // From the second start on, the new process restores the state file that the previous
        // start saved. For example, when proxyStartCount is 3 it reads JCRE-EEPROM-SAVE-2.dat and
        // saves to JCRE-EEPROM-SAVE-3.dat. The first start (count 1) gets no "-i" and only saves
        // to JCRE-EEPROM-SAVE-1.dat.
        if (proxyStartCount>1)
        {
            command.add(JCRE_OPTION_RESTART);
            command.add(getSaveFileName(proxyStartCount-1));
        }

        if (log.isTraceEnabled())
        {
            command.add("-z");
        }
        command.add(JCRE_OPTION_SAVE);
        command.add(getSaveFileName(proxyStartCount));
        setCrefBasePort(command);

        // The save file is recorded as a temporary file relative to workingDir, so stopTest can
        // delete it when isCleanTempFiles is set.
        tempFiles.add(workingDir + File.separator
                        + getSaveFileName(proxyStartCount));

        log.log(I18n.getString("start.proxy.command", command), 0);
        String processName = REFIMPL_NAME + "(#" + proxyStartCount + ")";

        Throwable t = null;

        // Make several attempts to start the C-JCRE process,
        // choosing a new base port after each failure.
        for (int i = 0; i < CREF_RESTART_ATTEMPTS; i++)
        {
            try
            {
                currentProcDescriptor = manager.start(processName,
                        (String[])command.toArray(new String[command.size()]),
                        EXEC_ENVIRONMENT, workingDir);

                crefRunning = true;

                // If we didn't generate an exception, the cref was started
                // sucessfully,
                // so we can simply return.
                return;
            }
            catch (Throwable e)
            {
                // Failed to start the cref.
                log.log(I18n.getString("cref.start.failed", e),
                        0);
                t = e;
            }

            // A failed start picks a fresh base port, which replaces the old "-p" pair, before the
            // next of CREF_RESTART_ATTEMPTS tries.
            setCrefBasePort(command);

            try
            {
                Thread.sleep(SLEEP_TIME);
            }
            catch (InterruptedException e)
            {
                // do nothing
            }
        }  // end of attempts loop

        throw new FrameworkException(I18n.getString("cref.start.failed", t));
    }

    public ProcessManager.Descriptor getCurrentProcDescriptor()
    {
        return currentProcDescriptor;
    }

    /**
     * Answers <code>true</code> if the JCRE process handled by this
     * service provider is active; answers <code>false</code> otherwise.
     */
    public boolean isCrefRunning()
    {
        return crefRunning;
    }

    public CadClient getCad() throws FrameworkException
    {
        // The client is created once and cached. Only stopProxy and the failure paths in
        // startProxy set it back to null.
        if (cad == null)
        {
            cad = createCadClient(DEFAULT_HOST_NAME, getPort());
        }
        return cad;
    }

    public void powerDownCad() throws TLP224Exception, IOException
    {
        log.log("powerDownCad()", 0);
        cad.powerDown();
    }

    protected void startProxy() throws FrameworkException
    {
        // The count rises once per startProxy call, not once per retry inside the loop. Retries
        // therefore reuse the same save file names, and the next call restores from this call's
        // save file.
        proxyStartCount++;
        log.log(I18n.getString("start.proxy", new Integer(proxyStartCount)),
                0);
        Throwable t = null;

        // Make several attempts to start a cref and connect to it.
        for (int i = 0; i < CREF_RESTART_ATTEMPTS; i++)
        {
            if (!isCrefRunning())
            {
                startCref();
                log.log(I18n.getString("refimpl.started.separate.process"),
                        0);
            }

            try
            {
                cad = getCad();
            }
            catch (FrameworkException ex)
            {
                // When the connection cannot be made, the running process is waited for and
                // dropped before retrying. stopProxy clears crefRunning, so the loop starts a new
                // one.
                if (isCrefRunning())
                {
                    stopProxy();
                }
                continue;
            }
            log.log("Attempt #" + i, 0);
            try
            {
                cad.powerUp();
                log.log(I18n.getString("proxy.has.powered.up"), 1);
                poweredUp = true;
                return;
            }
            catch (Throwable e)
            {
                t = e;
                log.log(I18n.getString("cjcre.powerup.exception", e),
                        1);
                // A SocketException drops the CAD client and marks the process as not running, so
                // the next attempt starts a new C-JCRE and opens a new connection.
                if (e instanceof SocketException)
                {
                    crefRunning = false;
                    cad = null;
                }
                // Check again if the process is still alive.  If it's not,
                // the check process command below will throw an exception.
                try
                {
                    // A dead process also forces a fresh start on the next attempt. If the process
                    // is alive, the next attempt reuses it and the cached cad.
                    currentProcDescriptor.checkProcess(SLEEP_TIME);
                }
                catch (CardProxyException ex)
                {
                    t = ex;
                    crefRunning = false;
                    cad = null;
                }
            }

        } // End of restart attempts loop

        // Failed to start the proxy.
        throw new FrameworkException(I18n.getString("cref.start.failed", t));
    }

    void doExec(String pName, ArrayList prog, long timeOut, int maxErrors)
        throws FrameworkException
    {
        log.log(I18n.getString("doexec.exec", prog), 0);
        reportProcess(manager.execute(pName,
                (String[])prog.toArray(new String[prog.size()]),
                EXEC_ENVIRONMENT));
    }

    String getSaveFileName(int n)
    {
        return JCRE_STATE_FILENAME + n + JCRE_STATE_FILENAME_SUFFIX;
    }

    protected void stopProxy() throws FrameworkException
    {
        log.log(I18n.getString("start.stop.proxy"), 0);

        if (getCurrentProcDescriptor() != null)
        {
            log.log(I18n.getString("start.terminate.proxy"), 0);
            reportProcess(manager.waitUntilDone(getCurrentProcDescriptor()));
            log.log(I18n.getString("terminate.proxy.done"), 0);
        }
        else
        {
            log.log(I18n.getString("proxy.already.terminated"), 0);
        }
        // The CAD clients of this service and of the contactless service are both cleared, so
        // getCad on either one opens a new connection to the next process.
        cad = null;
        if (contactlessService != null)
        {
            contactlessService.cad = null;
        }

        log.log(I18n.getString("proxy.stopped"), 0);
        closeStream(bin);
        closeStream(bos);
        crefRunning = false;
    }

    public static void closeStream(Object in)
    {
        // Null is accepted. Objects that are neither streams are ignored, and close errors are
        // swallowed.
        if (in == null)
        {
            return;
        }

        try
        {
            if(in instanceof InputStream)
                ((InputStream)in).close();
            else
                if(in instanceof OutputStream)
                    ((OutputStream)in).close();
        }
        catch (IOException e)
        {
            //  do nothing
        }
    }

    private void reportProcess(ProcessManager.Status status)
    {
        log.log(I18n.getString("process.end.with.status",
            new Object[] {status.name, new Integer(status.status),
                          status.out, status.err}), 2);
    }

    private void cleanupWorkingDir()
        throws FrameworkException
    {
        log.log(I18n.getString("clean.work.dir"), 0);

        File dir = new File(workingDir);
        String[] list = dir.list();
        if (list != null)
        {
            for (int i = 0; i < list.length; i++)
            {

                // Only saved C-JCRE state files are deleted.
                if (list[i].startsWith(JCRE_STATE_FILENAME))
                {
                    try
                    {
                        File f = new File(dir, list[i]);
                        if (f.exists())
                        {
                            if (f.delete())
                            {
                                log.log(I18n.getString("deleted.eeprom.save.file",
                                        list[i]),
                                        1);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        //log an error message but continue
                        log.log(I18n.getString("unable.delete.eeprom.save.file",
                                list[i],
                                e), 1);
                    }
                }
                else
                {
                    log.log(I18n.getString("do.not.delete.file", list[i]), 1);
                }
            }
        }

        // Numbering restarts after the old save files are gone, so the first start of a test gets
        // no "-i" and cannot pick up stale card state.
        proxyStartCount = 0;
    }
    public ResponseAPDU sendAPDU(CommandAPDU capdu) throws FrameworkException
    {
        // APDUs are refused until powerUp has succeeded.
        if (!poweredUp)
        {
            throw new FrameworkException(I18n.getString("invoke.sendapdu.before.powerup"));
        }
        ResponseAPDU result = sendCommandAPDU(capdu);
        return result;
    }

    /**
     * Header, Lc, data and Le are copied, so the result carries the same command as the
     * CommandAPDU.
     */
    private Apdu convertToApdu(CommandAPDU capdu)
    {
        Apdu apdu = new Apdu();
        apdu.command = new byte[]{ capdu.getCLA(), capdu.getINS(),
                capdu.getP1(), capdu.getP2() };
        apdu.Lc = capdu.getLc();
        apdu.setDataIn(capdu.getDataIn());
        apdu.Le = capdu.getLe();
        return apdu;
    }

    public ResponseAPDU sendCommandAPDU(CommandAPDU capdu) throws FrameworkException
    {
        return sendInternalAPDU(convertToApdu(capdu));
    }

    public void sendInternalAPDU(Apdu capdu, int sw) throws FrameworkException
    {
        ResponseAPDU resp = sendInternalAPDU(capdu);
        // ScriptFailException is thrown through a method declared to throw FrameworkException, so
        // it must be a FrameworkException subclass. processScriptFile and installCAPFile rely on
        // catching it by its own type.
        if (resp.sw() != sw)
        {
            throw new ScriptFailException(I18n.getString("incorrect.sw.answer",
                    Integer.toHexString(sw), Integer.toHexString(resp.sw())));
        }

    }

    /**
     * Each byte is written as unpadded hex, and the line ends with ";". For example, bytes 0x80
     * 0x05 give " 0x80 0x5;". Nothing is written when no script file was given.
     */
    private void addApduToScript(byte [] buffer) {
        if ((script_file != null) && (buffer != null)) {
            StringBuffer line = new StringBuffer();
            for (int i=0; i<buffer.length; i++) {
                line.append(" 0x");
                line.append(Integer.toHexString(0xff&buffer[i]));
            }
            line.append(";");
            script_file.println(line.toString());
        }
    }

    public ResponseAPDU sendInternalAPDU(Apdu apdu) throws FrameworkException
    {
        // sendApduNum is counted before the exchange and recvApduNum only after it succeeds. A gap
        // between the two means an APDU never got an answer, and powerDown checks for that.
        log.log(I18n.getString("sending.apdu", new Integer(++sendApduNum),
                               apdu.toString()), 1);

        addApduToScript(apdu.getCommandApduBytes());

        try
        {
            // On a TLP224Exception or IOException the card is powered down best-effort, any
            // failure of that is ignored, and FrameworkException is thrown. The receive count is
            // not advanced.
            cad.exchangeApdu(apdu);
        }
        catch (TLP224Exception e)
        {
            e.printStackTrace();
            try
            {
                cad.powerDown();
            }
            catch (TLP224Exception e1)
            {
            }
            catch (IOException e1)
            {
            }
            throw new FrameworkException(I18n.getString("cjcre.responseapdu.cad.powerdown", e.getMessage()));
        }
        catch (IOException e)
        {
            log.log(e.toString(), 3);
            try
            {
                cad.powerDown();
            }
            catch (TLP224Exception e1)
            {
            }
            catch (IOException e1)
            {
            }
            throw new FrameworkException(I18n.getString("cjcre.responseapdu.cad.powerdown", e.getMessage()));
        }
        log.log(I18n.getString("receive.apdu", new Integer(++recvApduNum), apdu),
                2);

        // create a response APDU and return
        int le = apdu.getLe();
        // The response is Le data bytes followed by SW1 SW2. When Le is 0 the array is just the
        // two status bytes. When Le is 3 it is 5 bytes long, with data in bytes 0 to 2. If the
        // card gave no data, the data bytes stay zero.
        byte[] respByte = new byte[le+2];
        if(le > 0)
        {
            byte[] dataOut = apdu.getDataOut();
            if(dataOut!=null)
            {
              System.arraycopy(dataOut, 0, respByte, 0, le);
            }
        }
        respByte[respByte.length-2] = apdu.sw1sw2[0];
        respByte[respByte.length-1] = apdu.sw1sw2[1];
        return new ResponseAPDU(respByte);
    }

    CadClient createCadClient(String hostName, int port)
        throws FrameworkException
    {
        log.log(I18n.getString("createcadclient.open.connection",hostName, new Integer(port)),
                1);

        CadClient cad;

        try
        {
            // Any previous socket is closed before a new one is opened.
            closeSocket(sock);
            log.log(I18n.getString("createcadclient.try.create.cadclient"), 0);
            sock = openSocket(hostName, port);
            log.log(I18n.getString("createcadclient.opened.socket",sock),
                    0);
            bin = new BufferedInputStream(sock.getInputStream());
            bos = new BufferedOutputStream(sock.getOutputStream());
            cad = new CadClient(bin, bos);
        }
        catch (IOException e)
        {
            throw new FrameworkException(I18n.getString("socket.connection.failed.exception", new Integer(port), e.getMessage()));
        }
        log.log(I18n.getString("createcadclient.created"), 0);

        return cad;
    }

    private Socket openSocket(String hostName, int port) throws FrameworkException
    {
        Socket sock = new Socket();
        // Both addresses are on localhost. hostName appears only in the unknown-host log message.
        SocketAddress crefAddr = new InetSocketAddress("localhost", port);
        Throwable t = null;

        // The CAD socket binds to a chosen local port before connecting. See getCadLocalPort for
        // why that port cannot clash with the C-JCRE ports.
        SocketAddress cadLocalAddr = new InetSocketAddress("localhost",
                                                            getCadLocalPort());
        for (int i = 0; i < CREF_CONNECT_ATTEMPTS; i++)
        {
            try
            {
                try { sock.close(); } catch (IOException ex2) {}
                sock = new Socket();
                try
                {
                  log.log("Trying to bind socket to " + cadLocalAddr, 0);
                  sock.bind(cadLocalAddr);
                } catch (BindException ex1) {
                    log.log("Failed to bind socket to " + cadLocalAddr +
                            " BindException: " + ex1.getMessage(), 0);
                    // A bind failure draws a new local port and skips the process check, so it
                    // still uses up one of CREF_CONNECT_ATTEMPTS.
                    cadLocalAddr = new InetSocketAddress("localhost",
                            getCadLocalPort());
                    t = ex1;
                    continue;
                }
                log.log("Trying to connect socket to " + crefAddr, 0);
                sock.connect(crefAddr);
                // With Nagle's algorithm disabled, each small APDU frame is written out without
                // waiting for more data.
                sock.setTcpNoDelay(true);

                log.log(I18n.getString("opensocket.open.socket.on.port", new Integer(port)), 1);
                return sock;
            }
            catch (java.net.UnknownHostException e)
            {
                log.log(I18n.getString("opensocket.unknown.host.name", hostName), 0);
                t = e;
            }
            catch (java.net.ConnectException ex)
            {
                // This exception is often thrown when the cref process is not
                // yet initialized. In this case we'll wait and try again.
                log.log("Failed to connect socket to " + crefAddr +
                        " ConnectException: " + ex.getMessage(), 0);
                t = ex;
            }
            catch (java.io.IOException e)
            {
                log.log(I18n.getString("open.socket.exception", e),
                        0);
                t = e;
            }

            // Check to see if the cref process is still active. Terminate the
            // attemps if the cref process no longer exists.
            try
            {
                // Connect errors are retried only while the process is alive. A failed check
                // clears crefRunning and stops the loop, so startProxy restarts the C-JCRE.
                getCurrentProcDescriptor().checkProcess(SLEEP_TIME);
            }
            // The exception will be thrown if the cref failed to run properly,
            // or was unexpectedly terminated.
            catch (CardProxyException e)
            {
                t = e;
                crefRunning = false;
                break;
            }
        }  // end of attempts loop
        try { sock.close(); } catch (IOException ex2) {}
        throw new FrameworkException(I18n.getString("can.not.open.socket.on.port", new Integer(port), t));
    } // end of openSocket

    void closeSocket(Socket sock)
    {
        // A null or already closed socket is only logged.
        if (sock == null || sock.isClosed())
        {
            log.log(I18n.getString("socket.already.closed"), 0);
            return;
        }

        String socketName = sock.toString();
        try
        {
            sock.shutdownOutput();
            sock.close();
            } catch (Exception e)
            {
                log.log(I18n.getString("closesocket.got.exception", e), 1);
            }
            sock = null;

        log.log(I18n.getString("socket.closed") + " " + socketName, 0);
    }

    public Hashtable getProperties()
    {
        Hashtable ht = new Hashtable();
        ht.put("Proxy Name", PROXY_NAME);
        ht.put("Proxy Version", PROXY_VERSION);
        ht.put("API Version", API_VERSION);
        ht.put("Max Stack", MAX_STACK);
        ht.put("Max Transient RAM", MAX_TRANSIENT_RAM);
        ht.put("Max NVRAM", MAX_NVRAM);
        ht.put("int support", INT_SUPPORT);

        return ht;
    }

    // The method used to display the banner with the version and date
    // information.
    protected void banner()
    {
        log.log(I18n.getString("release.info",
                new Object[] {RELEASE_VERSION, MAJOR_VERSION, MINOR_VERSION,
                              BUILD_VERSION, BUILD_DATE}),
                1);
        log.log(I18n.getString("java.info", JAVA_VERSION),
                1);
        log.log(I18n.getString("cjckcardservice.release.info", RELEASE_VERSION,
                "Version:1.20"),
                1);
    }

    public String getClassPath()
    {
        // The -classpath value, followed by scriptgen.jar from the RI
        // directory when that directory is known.
        String ri = serviceProperties.getProperty(OPT_RI);
        log.log(I18n.getString("cjcrecardservice.classpath", ri),
                1);
        return classpath +
                ((ri == null)? "":
                    File.pathSeparator + ri +
                    File.separator + "lib" +
                    File.separator + "scriptgen.jar");
    }

    public String getRunCommand() throws FrameworkException
    {
        String command = null;

        if (serviceProperties != null)
        {
            // RI_RUN, if given, is used as-is. Otherwise the executable is searched for under
            // RI/bin/. If neither property is set, IllegalArgumentException is thrown.
            command = serviceProperties.getProperty(OPT_RI_RUN);
            if (command == null)
            {
                command = serviceProperties.getProperty(OPT_RI);
                if (command != null)
                {
                    command = command + File.separator + "bin" + File.separator;
                    command = getExecutableName(command);
                }
            }
        }

        if (command == null)
        {
            throw new IllegalArgumentException(I18n.getString("undefined.cref"));
        }

        checkExecutable(command);
        return command;
    }

    private void checkExecutable(String name)
    {
        if (new File(name).exists())
        {
            return;
        }
        // The ".exe" and ".bat" variants are accepted only where the file separator is '\\'.
        if (File.separatorChar == '\\' &&
                (new File(name + ".exe").exists() ||
                new File(name + ".bat").exists()))
        {
            return;
        }
        throw new IllegalArgumentException(I18n.getString("name.not.exist", name));
    }

    //----------------------------------------------------
    // CJCKCardService API implementation
    //----------------------------------------------------

    /**
     * This method sets up the card service. The array of <code>String</code>
     * arguments may include implementation dependent values.
     *
     * @param args an optional set of <code>String</code> arguments
     * @param out the <code>PrintWriter</code> for test output
     * @param ref a <code>PrintWriter</code> for test reference logging
     */
    public void init(java.lang.String[] args, PrintWriter out, PrintWriter ref)
    {
        this.args = args;
        this.out = out;
        this.ref = ref;

        log = new Logger(0, out, ref);

        if (args == null)
        {
            return;
        }

        for (int i = 0; i < args.length; i++)
        {
            // The -P prefixes are tested before the general "-NAME value" rule. So "-PC-verbose"
            // adds "-verbose" to the converter options rather than setting a property.
            if (args[i].startsWith(OPT_COMVERTER_PREFIX))
            {
                converter_options.add(args[i].substring(
                        OPT_COMVERTER_PREFIX.length()));
            }
            else if (args[i].startsWith(OPT_CREF_PREFIX))
            {
                cref_options.add(args[i].substring(OPT_CREF_PREFIX.length()));
            }
            else if (args[i].startsWith(OPT_APDUTOOL_PREFIX))
            {
                apdutool_options.add(args[i].substring(
                        OPT_APDUTOOL_PREFIX.length()));
            }
            else if (args[i].startsWith(OPT_SCRIPTGEN_PREFIX))
            {
                scriptgen_options.add(args[i].substring(
                        OPT_SCRIPTGEN_PREFIX.length()));
            }
            else if (args[i].equals("-classpath") && i < args.length - 1)
            {
                classpath = args[++i];
            }
            else if (args[i].equals("-script_file") && i < args.length - 1)
            {
                try {
                    script_file = new PrintWriter(new BufferedOutputStream(new
                                FileOutputStream(args[++i])));
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            else if (args[i].startsWith("-") && i < args.length - 1)
            {
                // "-RI /opt/ri" stores property RI. A lone "-" followed by a value stores it under
                // the empty name. A final argument with no value after it is ignored.
                serviceProperties.setProperty(args[i].length()>1? args[i].substring(1): "", args[++i]);
            }
        }
        transportProtocolName = serviceProperties.getProperty(OPT_TRANSPORT_PROTOCOL, transportProtocolName);
        // DEBUG_LEVEL can only come from the properties above. A value that is not a number is
        // logged at the initial level 0 and the default of 2 is kept.
        String s = (String)serviceProperties.get(OPT_DEBUG_LEVEL);
        int level = DEFAULT_DEBUG_LEVEL;
        try
        {
            if (s != null)
            {
                level =  Integer.parseInt(s);
            }
        }
        catch (Exception e)
        {
            log.log(e.toString(), 2);
        }
        log.setDebugLevel(level);
        // The process manager exists only after init. Starting processes or running tools before
        // init fails.
        manager = new ProcessManager(log);

        banner();
    }

    public boolean deleteAppletInstances(AppletProperties[] applets) throws DeploymentException
    {
        log.log(I18n.getString("delete.applet.ins.log"), 0);
        for (int i = 0; i < applets.length; i++)
        {
            log.log(I18n.getString("deleting.applet",
                                   applets[i].getClassName()),
                    1);
        }
        // More than 7 applets in one request is refused with false before anything is sent.
        if (applets.length > 7)
        {
            log.log(I18n.getString("allowed.applet.deletion.per.one.request"),
                    2);
            return false;
        }
        // The 6 fixed bytes are the 5 header bytes plus the trailing Le. Each applet adds a length
        // byte and its AID. For two 5-byte AIDs, size is 18, P1 is 2, Lc is 12, and Le lands in
        // data[17].
        int size = 6;
        for (int i = 0; i < applets.length; i++)
        {
            size += 1 + applets[i].getAID().getBytes().length;
        }
        // create the command data
        byte[] data = new byte[size];
        data[0] = (byte)0x80; // CLA
        data[1] = (byte)0xC4; // INS
        data[2] = (byte)applets.length; // the number of applet AIDs for appletInstanceAIDs
        data[3] = 0; // P2
        data[4] = (byte) (size-6); // the total length of applet AIDs for appletInstanceAIDs
        int pos = 5;
        int aidNumber = 0;
        while (aidNumber < applets.length)
        {
            // get the applet instance AID
            byte[] aid = applets[aidNumber].getAID().getBytes();
            data[pos++] = (byte)aid.length;
            for (int i = 0; i < aid.length; i++)
            {
                data[pos++] = aid[i];
            }
            aidNumber++;
        }

        data[pos] = (byte)0x7f; // Le

        // The installer is selected first. A non-0x9000 answer to the select becomes
        // DeploymentException, not a false result.
        selectInstaller();

        // send the command to the card
        try
        {
            ResponseAPDU answer = sendAPDU(new CommandAPDU(data));

            int sw = answer.sw();

            if (sw == SW_RETURN)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (FrameworkException ex)
        {
            throw new DeploymentException(ex.getMessage());
        }
    }

    /**
     * Deletes the <code>Package</code> from the designated card.
     * <p>
     * This command might not succeed when the package is in use by other
     * packages or active <code>Applet</code> instances.
     * <p>
     * The <code>packageID</code> specifies the ID of the package to be
     * deleted.
     *
     * @param packageID the unique ID of the package to be deleted.
     * @param packageName the name of the package.  A combination of
     * <code>packageID</code> and <code>packageName</code> forms
     * a unique identification for the package.  May be null.
     */
    public boolean deletePackage(AppletID packageID, String packageName) throws DeploymentException
    {
        log.log(I18n.getString("package.deletion.log"), 0);
        return deletePackageInternal(packageID, packageName, false);
    }

    private boolean deletePackageInternal(AppletID packageID,
                                          String packageName,
                                          boolean isInstance) throws DeploymentException
    {
        try
        {
            log.log(I18n.getString("deletion.package.name", packageName),
                    1);
            byte[] aid_bytes = packageID.getBytes();
            // Layout: 5 header bytes, an AID length byte, the AID, and a trailing Le. For a 5-byte
            // package AID the array is 12 bytes and Lc is 6. isInstance chooses between the
            // package-only and the package-with-instances INS.
            byte[] data = new byte[7 + aid_bytes.length];
            data[0] = (byte)0x80; // CLA
            data[1] = isInstance? (byte)0xC2: (byte)0xC0; // INS
            data[2] = 0; // P1
            data[3] = 0; // P2
            data[4] = (byte)(1 + aid_bytes.length); // Lc (length of data)
            // data
            data[5] = (byte) aid_bytes.length; // AID length
            System.arraycopy(aid_bytes, 0, data, 6, aid_bytes.length); // AID
            // Le
            data[data.length-1] = 0x7f;

            selectInstaller();
            // send the command to the card
            ResponseAPDU answer = sendAPDU(new CommandAPDU(data));

            int sw = answer.sw();

            // 0x6F00 is the one status treated as an error and thrown. Any other status that is
            // not 0x9000 just returns false.
            if (sw == 0x6F00)
            {
                throw new DeploymentException(I18n.getString("unknown.answer"));
            }

            return (sw == SW_RETURN);
        }
        catch (FrameworkException ex)
        {
            throw new DeploymentException(ex.getMessage());
        }
    }

    protected void selectInstaller() throws DeploymentException
    {
        try
        {
            ResponseAPDU answer = sendAPDU(
                            new CommandAPDU(SELECT_INSTALLER_APDU));
            if (answer.sw() != SW_RETURN)
            {
                throw new DeploymentException(I18n.getString("can.not.select.installer"));
            }
        }
        catch (FrameworkException ex)
        {
            throw new DeploymentException(ex.getMessage());
        }

    }

    public boolean deletePackageAndInstances(AppletID packageID,
                                             String packageName) throws DeploymentException
    {
        log.log(I18n.getString("package.ins.deletion.log"), 0);
        return deletePackageInternal(packageID, packageName, true);
    }

    protected synchronized int getCadLocalPort()
    {
        int freePort = 0;
        ServerSocket cadTmpSocket;

        for (int i = 0; i < MAX_ATTEMP; i++)
        {
            try
            {
                cadTmpSocket = new ServerSocket(0);
                // Some systems (Linux) give only odd ports for port 0: the multiple of 4 below it
                // is tried instead.
                if (cadTmpSocket.getLocalPort() % 4 != 0)
                {
                    freePort = cadTmpSocket.getLocalPort() / 4 * 4;
                    cadTmpSocket.close();
                    cadTmpSocket = new ServerSocket(freePort);
                }
            }
            catch (IOException e1)
            {
              continue;
            }

            freePort = cadTmpSocket.getLocalPort();

            // Only a local port divisible by 4 is kept. Base ports leave remainder 1 when divided
            // by 4, and base port + 1 leaves remainder 2, so the CAD side can never bind a port
            // the C-JCRE was told to use. For example, 50001 and 50002 can never be returned, but
            // 50004 can.
            if (freePort % 4 == 0)
            {
                try
                {
                    cadTmpSocket.close();
                }
                catch (IOException ex)
                {
                    // just skip exception
                }

                log.log("getCadLocalPort() returned port #" + freePort, 0);
                return freePort;
            }

            // if freePort%4 != 0:
            // closing the socket and trying another one
            try
            {
                cadTmpSocket.close();
                cadTmpSocket = null;
            }
            catch (IOException ex)
            {
                // just skip exception
            }
        }

        // Returned only when no suitable port turns up in MAX_ATTEMP tries. It is divisible by 4
        // but is not checked for being free.
        return 9024;
    }

    protected synchronized void setCrefBasePort(ArrayList crefCommand)
        throws FrameworkException
    {
        // The previous "-p" and its port value are removed first, so a retry never passes two port
        // options. ArrayList.remove drops only the first matching element, and basePort still
        // holds the last value added, because it is only assigned here.
        if (crefCommand.contains("-p"))
        {
            crefCommand.remove("-p");
            crefCommand.remove(Integer.toString(basePort));
        }
        // "-p" is appended last and the port number is added after it only on success. If no port
        // is found in MAX_ATTEMP tries, FrameworkException is thrown instead.
        crefCommand.add("-p");

        for (int i = 0; i < MAX_ATTEMP; i++)
        {
            ServerSocket baseSocket;
            try
            {
                baseSocket = new ServerSocket(0);
            }
            catch (IOException ex)
            {
                continue;
            }
            basePort = baseSocket.getLocalPort();

            // The base port must leave remainder 1 when divided by 4, which keeps it apart from
            // the local ports chosen by getCadLocalPort. The probe sockets are closed before the
            // C-JCRE starts, so another process could still take the port. startCref then falls
            // back to choosing a new one.
            if (basePort % 4 == 1) // we need another port for T=1 reserved
            {
                if (!T0_PROTOCOL_OPTION.equals(transportProtocolName))
                {
                    // basePort%4==1
                    //if T=1, there is another socket used in cref, that is
                    // basePort+1. In this case we need to check if this
                    // socket is not used. We can try to open it manually:
                    ServerSocket nextSocket;

                    try
                    {
                        nextSocket = new ServerSocket(basePort + 1);
                        log.log("Base port: " + basePort + ", next port: " + nextSocket.getLocalPort(), 0);
                    }
                    catch (IOException ex)
                    {
                        log.log(I18n.getString("io.exception", ex.getMessage()), 0);
                        try
                        {
                            baseSocket.close();
                        }
                        catch (IOException iex)
                        {
                            // just skip exception
                        }
                        continue;
                    }
                    // succesfully opened the next socket. Now close it and go
                    // further to cref starting:
                    try
                    {
                        nextSocket.close();
                    }
                    catch (IOException ex)
                    {
                        log.log(I18n.getString("socket.next.close.failed", nextSocket), 0);
                    }
                }
                try
                {
                    baseSocket.close();
                }
                catch (IOException ex)
                {
                  log.log(I18n.getString("socket.base.close.failed", baseSocket), 0);
                }

                try
                {
                    Thread.sleep(SLEEP_TIME);
                }
                catch (InterruptedException ex)
                {
                    //do nothing
                }
                log.log("CREF will be started on port #"+basePort, 0);
                crefCommand.add(Integer.toString(basePort));
                return;
            }
            try
            {
                baseSocket.close(); // closing the socket and trying another one
            }
            catch (IOException ex)
            {
                // just skip exception
            }
        }
        throw new FrameworkException(I18n.getString("no.free.ports"));
    }

    protected String getExecutableName(String dir) throws FrameworkException
    {
        // The first name that exists wins, in this order: the arch-and-protocol name, the protocol
        // name, the protocol name with ".exe", then plain "cref" and "cref.exe".
        String[] guess = new String[]
        {
            dir + "cref" +
            "_" + System.getProperty("os.arch") +
            "_" + transportProtocolName,

            dir + "cref" +
            "_" + transportProtocolName,

            dir + "cref" + "_" + transportProtocolName + ".exe",
            dir + "cref",
            dir + "cref.exe"
        };

        for (int i = 0; i < guess.length; i++)
        {
            if (new File(guess[i]).exists())
            {
                return guess[i];
            }
        }
        throw new FrameworkException("Cref implementation does not exist.");
    }

    /** Returns the communication service for the given interface.
     *
     * <p><br>
     * Interface 1 is served by this service itself; interface 2 by a
     * contactless service created on first use.
     */
    public CommunicationService getCommunicationService(int iface)
        throws FrameworkException
    {
        if (iface == 1)
        {
            // Whichever interface is requested first becomes the main service. If interface 2 was
            // created first, a later request for interface 1 leaves this flag false.
            if (contactlessService == null)
                isMainCommunicationService = true;
            return this;
        }
        else if (iface == 2)
        {
            if (contactlessService == null)
            {
                ContactlessService clessService = new ContactlessService();
                // The contactless service is main only when this service has not already claimed
                // that role. It is created once and initialised with the same arguments and
                // writers.
                clessService.isMainCommunicationService = ! isMainCommunicationService;
                clessService.setContactedService(this);
                clessService.init(args, out, ref);
                contactlessService = clessService;
            }
            return contactlessService;
        }
        else
        {
            throw new FrameworkException(I18n.getString("unsupported.io.interface", new Integer(iface)));
        }
    }

    /** Returns the base port on which the C-JCRE process is started. */
    int getPort()
    {
        // This is the port every CAD connection targets. It is valid only after setCrefBasePort
        // has run for the current process.
        return basePort;
    }

    public void setCardTerminal(StatefulCardTerminal terminal)
    {
        
    }
}

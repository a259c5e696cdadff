package com.sun.javacard.cjck.userinterface;

import com.sun.tck.bvtool.terminal.StatefulCardTerminal;

import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * this Interface provides the basic functions for
 * <LI>starting and stopping a test
 * <LI>converting and loading applets applets
 * <LI>deleting loadfiles and instances
 * <LI>setting up the cardterminal for a testrun
 */
public interface CardService {

    /**
     * Selector passed as icCardType to startTest and getCommunicationService; the two values must
     * stay distinct.
     */
    public static final int CONTACTED_INTERFACE = 1;

    public static final int CONTACTLESS_INTERFACE = 2;

    /*-------- property names as used in getProperties()------------*/
    public final static String PROXY_NAME_PROPERTY = "Proxy Name";//$NON-NLS-1$

    /**
     * These keys index the Hashtable from getProperties. Lookups compare exact strings, so spaces
     * and case must match on both sides.
     */
    public final static String PROXY_VERSION_PROPERTY = "Proxy Version";//$NON-NLS-1$

    public final static String API_VERSION_PROPERTY = "API Version";//$NON-NLS-1$

    public final static String MAX_STACK_PROPERTY = "Max Stack";//$NON-NLS-1$

    public final static String MAX_TRANSIENT_RAM_PROPERTY = "Max Transient RAM";//$NON-NLS-1$

    public final static String MAX_NVRAM_PROPERTY = "Max NVRAM";//$NON-NLS-1$

    /**
     * Written in lowercase, unlike the other keys, so it must be looked up exactly as written.
     */
    public final static String INT_SUPPORT_PROPERTY = "int support"; //$NON-NLS-1$

    /**
     * @param testName:
     *            name of the test to be run
     * @param icCardType
     *            type of the card interface to be tested
     * @throws CardProxyException
     *             if the card is not accessible
     */
    void startTest(String testName, int icCardType)
            throws CardProxyException;

    /**
     * @throws CardProxyException
     *             in case something nasty happened with the internal connection
     */
    void stopTest() throws CardProxyException;

    /**
     * @param packageName
     *            name of the source package
     *            (i.e."com.sun.javacard.cjck.v203.tests")
     * @param packageAID
     *            AID of the package to be converted the AID will also be used
     *            as 'runtime AID' of the package
     * @param major
     *            major version number of the package
     * @param minor
     *            minor version number of the package
     * @param outputDir
     *            directory (including subcirectories separated by
     *            System.getProperty("file.separator")
     * @param classPath
     *            list of classpath locations typically a jar file
     * @param verbose
     *            if true flag - converter in verbose mode
     * @param extraOptions
     *            extra commandline parameters to be passed to the converter
     * @param applets
     *            applets of the package
     * @return string containing converters reponse or null if everything seems
     *         fine
     * @throws CardProxyException
     *             if the card is not accessible
     */
    String convertPackage(String packageName, AppletID packageAID, int major,
            int minor, String outputDir, String classPath, boolean verbose,
            String extraOptions, AppletProperties[] applets)
            throws CardProxyException;

    /**
     * @param classFiles -
     *            list of class files to convert and load
     * @param applets -
     *            list of applets to be instantiated (as far as possible)
     * @param convOutDir -
     *            output directory of the converter ("loadfile.cap"). fully
     *            path, separators are
     *            System.getProperty("file.separator")
     * @param classPath -
     *            list of jarfiles or paths to the class files
     * @return true if all applet could be instantiated
     * @throws CardProxyException -
     *             if something unexpected happened during convertion or
     *             loading.
     */
    boolean loadClassFileApplets(String[] classFiles, AppletProperties[] applets,
            String convOutDir, String classPath) throws CardProxyException;

    /**
     * @param convOutDir -
     *            list of class files to convert and load
     * @param applets -
     *            list of applets to be instantiated (as far as possible)
     * @param fileName -
     *            one file to create capfiles from
     * @return true if all applet could be instantiated
     * @throws CardProxyException -
     *             if something unexpected happened during convertion or
     *             loading.
     */
    boolean loadCapFileApplets(String[] convOutDir, AppletProperties[] applets,
            String fileName) throws CardProxyException;

    /**
     * @param applets -
     *            list of applets to be created
     * @param capPathAndFileName -
     *            name (including locations separated by
     *            System.getProperty("file.separator") of the loadfile to be
     *            loaded onto the card
     * @param appletArgs
     * @return true of everything is fine.
     */
    boolean installCAPFile(AppletProperties[] applets,
            String capPathAndFileName, String appletArgs)
            throws CardProxyException;

    /**
     * Among the methods declared here, this is the only one that supplies a terminal, so it is set
     * separately from startTest.
     */
    void setCardTerminal(StatefulCardTerminal ct);

    /**
     * @param applets -list
     *            of applets to be deleted.
     * @return true if everythings fine.
     * @throws CardProxyException -
     *             in case something nasty happened
     */
    boolean deleteAppletInstances(AppletProperties[] applets)
            throws CardProxyException;

    /**
     * @param packageAID -
     *            AID of the packege to be deleted.
     * @param capFileName
     * @return true if everything seems fine.
     * @throws CardProxyException -
     *             in case something nasty happened
     */
    boolean deletePackage(AppletID packageAID, String capFileName)
            throws CardProxyException;

    /**
     * deletes a package together with its applet instances
     *
     * @param packageAID -
     *            AID of the package to be deleted.
     * @param capFileName
     * @return true on sucess
     * @throws CardProxyException -
     *             in case something nasty happened
     */
    public boolean deletePackageAndInstances(AppletID packageAID,
            String capFileName) throws CardProxyException;

    /**
     * Receives startup parameters and the writers used for normal and error output.
     */
    public void init(String[] params,PrintWriter out,PrintWriter err);

    /**
     * returns information about the CardService and the convert - especially:
     * <LI> Name of the card service <LI> Version of the card service <LI>
     * Version of the converter API
     *
     * @return hashtable of above listed values
     */
    public Hashtable getProperties();

    /**
     * @return Communication service over which the CJCK can send CardService
     *             specific commands to the Applet (RegistryAccess for GP,
     *             RMIService for RMI)
     * @throws CardProxyException -
     *             if something unexpected happened
     */
    public CommunicationService getCommunicationService(int icCardType)
            throws CardProxyException;
}

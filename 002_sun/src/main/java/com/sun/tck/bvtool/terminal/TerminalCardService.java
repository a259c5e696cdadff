package com.sun.tck.bvtool.terminal;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.invoke.CardServicesPool;
import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.CommunicationService;
import com.sun.javacard.cjck.userinterface.DeploymentException;
import com.sun.javacard.cjck.userinterface.FrameworkException;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.javacard.referenceimpl.Logger;
import com.sun.tck.bvtool.etsi.gp.GPOverETSICardService;
import com.sun.tck.jc.javatest.services.BVTDiscoveryUtils;
import com.sun.tck.jc.javatest.services.LoggingService;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The class <b>TerminalCardService</b> implements <b>CardService</b>
 * interface and behaves like a normal <b>CardService</b> implementation
 * being returned to a user wrapped by <b>CardServiceProxy</b> object to
 * let control dispatching requests to different <b>TerminalCardServices</b> -- 
 * each of which corresponds to a distinct physical SIM card connected to
 * distinct terminal.
 *
 * <p>
 * During "execution phase", a JavaTest Agent communicates
 * with the smart card service by invoking methods on a CardService
 * implementation object.  This object is forwarded to test applet code via
 * a proxy for the CardService interface.  In order to target tests
 * to a specific physical card in a multi-card configuration, each 
 * TCK service knows the physical terminal number corresponding to the 
 * physical card that the service may access.
 */
public class TerminalCardService implements CJCKCardService {

/*--- fields ----------------------------------------------------------*/

    /** 
     * Terminal this service is bound to
     */
    private StatefulCardTerminal terminal;
    
    /**
     * Underlying (original) card service provider. 
     */
    private CJCKCardService service;

    /**
     * Output stream used to print informative/error messages.
     */
    private PrintWriter out;

    /**
     * Output stream used to print results of execution of .ref files.
     */
    private PrintWriter ref;

    /**
     * Since CardService.getProperties() does not return an initialized
     * properties object, this class provides defaults.
     * In an updated version of this service, device-specific
     * information could be stored in this table.
     */
    protected Properties serviceProperties = new Properties();
        
    /**
     * Sysout logger 
     */
    protected Logger log;

    /**
     * Keeps list of installed packages. The item added to the stack upon 
     * successful execution of a method installCAPFile() and deleted when
     * either deletePackage(), or deletePackageAndInstances methods called.
     */
    private Stack<AppletID> installedPackages = new Stack<AppletID>();
    
    /**
     * Position of byte of AID length in the sequence of bytes of 
     * "Header.cap" within CAP file.
     */
    private static final long PACKAGE_AID_LENGTH_POS = 0xC;
    

    public TerminalCardService(CJCKCardService service) {
        this.service = service;
    }

    /*-------------------------------------------------------------------*/


    /**
     * Sets the terminal and passes it to the underlying service
     */
    public void setCardTerminal(StatefulCardTerminal terminal) {
        this.terminal = terminal;
        // The wrapped service may be null here; the terminal is then only kept locally.
        if(service != null)
            service.setCardTerminal(terminal);
    }

    /**
     * Returns the underlying <b>StatefulCardTerminal</b>
     */
    public StatefulCardTerminal getCardTerminal() {
        return terminal;
    }

    /**
     * Returns the underlying <b>CJCKCardService</b>
     */
    public CJCKCardService getBaseCardService() {
        return this.service;
    }

    public CommunicationService getCommunicationService(int iface) throws CardProxyException {
        return service.getCommunicationService(iface);
    }
    
    /** 
     * May not be used.
     * @param packageName the name of the package
     * @param packageAid the aid of the package
     * @param majorVersion the major version of the file
     * @param minorVersion the minor version of the file
     * @param classRootDir the root directory of the classes
     * @param exportRootDir the root directory of the export files
     * @param isExportMap true if there is aid mapping to install 
     * an extended CAP file
     * @param outputRootDir the output root directory
     * @param apa array of applet properties of the applets to convert
     * @throws UnsupportedOperationException always
     */
    public String convertPackage(String packageName,
            AppletID packageAid,
            int majorVersion,
            int minorVersion,
            String classRootDir,
            String exportRootDir,
            boolean isExportMap,
            String outputRootDir,
            AppletProperties[] apa)
            throws FrameworkException {

        throw new UnsupportedOperationException(
                I18n.getString("cardservice.unsupported.operation"));
    }

    /**
     * @see CardService#deleteAppletInstances
     */
    public boolean deleteAppletInstances(AppletProperties[] applets)
            throws CardProxyException {
        return service.deleteAppletInstances(applets);
    }

    /**
     * @see CardService#deletePackage
     */
    public boolean deletePackage(AppletID packageID,
            String packageName)
            throws CardProxyException {
        boolean deleted = service.deletePackage(packageID, packageName);
        
        if (deleted) {
            // Stack.remove(Object) drops the first element equal to packageID, and an untracked
            // package leaves the stack unchanged. Tracking changes only when the card reports
            // success.
            installedPackages.remove(packageID);
        }        
        return deleted;
    }

    /**
     * @see CardService#deletePackageAndInstances
     */
    public boolean deletePackageAndInstances(AppletID packageID,
            String packageName)
            throws CardProxyException {
        boolean deleted = service.deletePackageAndInstances(packageID, packageName);
        
        if (deleted) {
            installedPackages.remove(packageID);
        }        
        return deleted;
    }

    /**
     * @see CardService#getProperties
     */
    public Hashtable getProperties() {
        return service.getProperties();
    }

    /**
     * @see CardService#init(String[], PrintWriter, PrintWriter)
     */
    public void init(String args[], PrintWriter out, PrintWriter ref) {
        // The writers are stored and passed on before the logger is built, so log stays null until
        // init has run.
        this.out = out;
        this.ref = ref;
        // pass init arguments down to the delegated service implementation
        service.init(args, out, ref);
        log=new Logger(0, out, ref);
    }

    /**
     * @see CardService#installCAPFile(AppletProperties[], String, String)
     */
    public boolean installCAPFile(AppletProperties[] appletPropertiesArray,
                                  String aCAPFileName,
                                  String outputDir)
        throws CardProxyException {
        
        boolean installed = service.installCAPFile(appletPropertiesArray,
            aCAPFileName, outputDir);
        
        if (installed) {
            // The AID is read back from the CAP file after a successful install. If the file has
            // no Header.cap entry, null is pushed.
            installedPackages.push(getPackageID(aCAPFileName));
        }
        
        return installed;
    }

    /**
     * @see CardService#loadCapFileApplets
     * @throws UnsupportedOperationException always
     */
    public boolean loadCapFileApplets(String[] capfiles,
            AppletProperties[] appletProperties,
            String outputRootDir)
            throws DeploymentException {

        throw new UnsupportedOperationException(
                I18n.getString("cardservice.unsupported.operation"));
    }

    /**
     * @see CardService#loadClassFileApplets
     * @throws UnsupportedOperationException always
     */
    public boolean loadClassFileApplets(String[] packageNames,
            AppletProperties[] appletProperties,
            String classRootDir,
            String outputRootDir)
            throws DeploymentException {

        throw new UnsupportedOperationException(
                I18n.getString("cardservice.unsupported.operation"));
    }

    /**
     * @see CardService#powerDown
     */
    public void powerDown() throws CardProxyException {
        service.powerDown();
    }

    /**
     * @see CardService#powerUp
     */
    public void powerUp() throws CardProxyException {
        service.powerUp();
    }

    /**
     * @see CardService#reset
     */
    public void reset() throws CardProxyException {
        service.reset();
    }

    /**
     * @see CardService#sendAPDU
     */
    public ResponseAPDU sendAPDU(CommandAPDU capdu)
        throws CardProxyException {
        return service.sendAPDU(capdu);
    }

    /**
     * @see CardService#startTest(String, int)
     */
    public void startTest(String workingDir, int numberOfExecutions)
        throws CardProxyException {
        service.startTest(workingDir, numberOfExecutions);
    }

    /**
     * Delete all packages and package instances, that were installed but not yet
     * deleted. 
     * Perform card reset to clear any existing logical channels.
     */
    public void deleteInstalledPackages() throws CardProxyException {
        // The reset comes first so that no logical channel left open by a test remains open during
        // deletion.
        reset();
        // Packages are deleted newest first. Each successful deletion removes its entry, which
        // lets the loop end; a failure throws and leaves the rest tracked.
        while (!installedPackages.isEmpty()) {

            AppletID aid = installedPackages.peek();
            boolean deleted = deletePackageAndInstances(aid, aid.toString());
            if (!deleted) {
                throw new FrameworkException(I18n.getString("package.deletion.failed", aid.toString()));
            }
        }
    }

    /**
     * Executes a "clean-up" sequence on the card to eliminate or deallocate
     * objects or data structures that were created by a card test.
     * @throws CardProxyException for any error
     */
     public void stopTest() throws CardProxyException {
        service.stopTest();
     }

     public void releaseTerminal() {
         // Returns this terminal to the shared pool.
         CardServicesPool.releaseTerminal(terminal);
     }
     
    public boolean initializeCardService() {
        LoggingService log = BVTDiscoveryUtils.getLogger();
        log.log("GPCasrdService", "In initializeCardService() for {0}", terminal);
        // Only a GPOverETSICardService needs the inserted card. Any failure is reported as false
        // and the exception is dropped.
        if (service!=null && service instanceof GPOverETSICardService) {
            try {
                ((GPOverETSICardService)service).setCard(terminal.getInsertedCard());
            } catch(Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * This and the terminal accessors below require setCardTerminal to have been called.
     */
    public StatefulCardTerminal.State getState() {
        return terminal.getState();
    }

    public String getTerminalName() {
        return terminal.getLabel();
    }

    public void setTerminalName(String name) {
        terminal.setLabel(name);
    }

    /**
     * Useful for logging purposes
     */
    public String toString() {
        return "GPCardService for terminal: "+ terminal;
    }

    public void setState(StatefulCardTerminal.State state) {
        terminal.setState(state);
        LoggingService log = BVTDiscoveryUtils.getLogger();
        log.log("GPCasrdService", "CardService state set to {0}", state);
    }
    /**
     * Extracts AID from CAP file
     * @param capFileName CAP file name to extract AID from
     * @return AID of the Java Card package.
     */
    private static AppletID getPackageID(String capFileName)
        throws DeploymentException {

        ZipFile zip = null;
        try {
            zip = new ZipFile(capFileName);
        } catch (IOException ex) {
            throw new DeploymentException(I18n.getString("no.cap.file", capFileName));
        }

        ZipEntry headerEntry = null;

        /*
         * find entry that corresponds to Header.cap file
         */
        Enumeration<? extends ZipEntry> entries = zip.entries();

        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();

            // Matches any entry whose name ends in Header.cap, whatever its directory; the first
            // match wins.
            if (entry.getName().endsWith("Header.cap")) {
                headerEntry = entry;
                break;
            }
        }

        AppletID aid = null;

        InputStream in = null;

        /*
         * extract package AID
         */
        if (headerEntry != null) {
            try {
                in = zip.getInputStream(headerEntry);
                // The byte at offset 0xC holds the AID length, and the AID bytes follow it; a
                // length of 7 means bytes 13 to 19 form the AID.
                in.skip(PACKAGE_AID_LENGTH_POS);
                int packageAidLength = in.read();

                byte aidBytes[] = new byte[packageAidLength];
                in.read(aidBytes, 0, packageAidLength);

                aid = new AppletID(aidBytes);
            } catch (IOException ex) {
                throw new DeploymentException(I18n.getString("error.reading.package.aid", capFileName));
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ioe) {}
                try {
                    zip.close();
                } catch (IOException ioe) {}
            }
        }

        try {
            zip.close();
        } catch (IOException ioe) {}

        // Null when the archive has no Header.cap entry.
        return aid;
    }

}

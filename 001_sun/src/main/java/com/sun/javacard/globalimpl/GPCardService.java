package com.sun.javacard.globalimpl;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.invoke.CardServicesPool;
import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.BinaryToolService;
import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.CommunicationService;
import com.sun.javacard.cjck.userinterface.DeploymentException;
import com.sun.javacard.cjck.userinterface.FrameworkException;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.javacard.cjck.userinterface.ValidationException;
import com.sun.javacard.referenceimpl.Logger;
import com.sun.tck.bvtool.etsi.gp.GPOverETSICardService;
import com.sun.tck.bvtool.terminal.StatefulCardTerminal;
import com.sun.tck.bvtool.terminal.TerminalServiceValidator;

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
 * An implementation of the a wrapper CardService that exends the BinaryToolService.
 */
public class GPCardService implements BinaryToolService {

    private StatefulCardTerminal terminal;
    private CJCKCardService service;
    private PrintWriter out;
    private PrintWriter ref;

    protected Logger log;

   // to handle properties of this cardService
    protected Properties serviceProperties = new Properties();

    // To keep track of installed packages on the card while executing the test
    // to revert back to the saved state of the card in case test fails
    private Stack<AppletID> installedPackages = new Stack<AppletID>();

    /**
     * Byte offset inside the Header.cap entry where the package AID length byte sits. With a
     * length byte of 7, the AID is the 7 bytes that follow that length byte.
     */
    private static final long PACKAGE_AID_LENGTH_POS = 12L;

    /**
     * Set the real CJCKCardService.
     * @param service The real CJCKCardService.
     */
    public void setRealCardService(CJCKCardService service) {
        this.service = service;
    }

    /**
     * Set the StatefulCardTerminal on which this CardService has been
     * initialized.
     * @param terminal
     */
    public void setCardTerminal(StatefulCardTerminal terminal) {
        this.terminal = terminal;
        // The terminal reaches the wrapped service only if setRealCardService() ran first.
        // Otherwise the wrapped service never sees it.
        if (this.service != null) {
            this.service.setCardTerminal(terminal);
        }
    }

    /**
     * Get the StatefulCardTerminal this CardService is running on.
     * @return the StatefulCardTerminal
     */
    public StatefulCardTerminal getCardTerminal() {
        return this.terminal;
    }

    /**
     * Get the communication service.
     */
    public CommunicationService getCommunicationService(int iface)
                                                    throws CardProxyException {
        return service.getCommunicationService(iface);
    }

    /**
     * Not supported by this card service.
     */
    public String convertPackage(String packageName, AppletID packageAid,
                                 int majorVersion, int minorVersion,
                                 String classRootDir, String exportRootDir,
                                 boolean isExportMap, String outputRootDir,
                                 AppletProperties[] apa)
                                 throws FrameworkException {
        // The conversion and loading operations below always throw. This wrapper only installs
        // ready-made CAP files.
        throw new UnsupportedOperationException(I18n.getString("cardservice.unsupported.operation"));
    }

    /**
     * Delete the applets on the card with the given properties.
     *
     * @param applets the applets to be deleted.
     * @return true if the applets are deleted successfully; false otherwise.
     */
    public boolean deleteAppletInstances(AppletProperties[] applets)
                                                    throws CardProxyException {
        return service.deleteAppletInstances(applets);
    }

    /**
     * Delete a package with the given AID from the card.
     */
    public boolean deletePackage(AppletID packageID, String packageName)
                                                    throws CardProxyException {
        boolean deletionSuccess = service.deletePackage(packageID, packageName);
        if (deletionSuccess) {
            // Stack.remove(Object) drops one entry equal to packageID wherever it sits, so
            // deletions done directly by a test also keep the record of installed packages in
            // step.
            this.installedPackages.remove(packageID);
        }
        return deletionSuccess;
    }

    /**
     * Delete a package with the given AID from the card,
     * including all its instantiated applets.
     */
    public boolean deletePackageAndInstances(AppletID packageID,
                                    String packageName) throws CardProxyException {
        boolean deletionSuccess = service.deletePackageAndInstances(packageID, packageName);
        if (deletionSuccess) {
            this.installedPackages.remove(packageID);
        }
        return deletionSuccess;
    }

    /**
     * Get the properties for this Card Service.
     */
    public Hashtable getProperties() {
        return service.getProperties();
    }

    /**
     * Initialize this Card Service.
     */
    public void init(String[] args, PrintWriter outWriter, PrintWriter refWriter) {
        out = outWriter;
        ref = refWriter;
        // The wrapped service must already be set. The logger is created only after it is
        // initialised.
        service.init(args,outWriter,refWriter);
        this.log = new Logger(0, outWriter, refWriter);
    }

    /**
     * Install the given CAP file on the card.
     */
    public boolean installCAPFile(AppletProperties[] appletPropertiesArray,
               String aCAPFileName, String outputDir)
                                                    throws CardProxyException {
        boolean installationSuccess = service.installCAPFile(
                        appletPropertiesArray, aCAPFileName, outputDir);
        if (installationSuccess) {
            // Save the package-id
            this.installedPackages.push(getPackageID(aCAPFileName));
        }
        return installationSuccess;
    }

    public boolean loadCapFileApplets(String[] capfiles,
                                   AppletProperties[] appletProperties,
                                   String outputRootDir) throws DeploymentException {
        throw new UnsupportedOperationException(I18n.getString("cardservice.unsupported.operation"));
    }

    public boolean loadClassFileApplets(String[] packageNames,
                                  AppletProperties[] appletProperties,
                                  String classRootDir, String outputRootDir) throws
        DeploymentException {
            throw new UnsupportedOperationException(I18n.getString("cardservice.unsupported.operation"));
    }

    /**
     * Power down the card.
     */
    public void powerDown() throws CardProxyException {
        service.powerDown();
    }

    /**
     * Power up the card after it has been powered down.
     */
    public void powerUp() throws CardProxyException {
        service.powerUp();
    }

    /**
     * Reset the card after it has been started.
     */
    public void reset() throws CardProxyException {
        service.reset();
    }

    /**
     * Send command APDU to the card.
     */
    public ResponseAPDU sendAPDU(CommandAPDU apdu) throws CardProxyException {
        return service.sendAPDU(apdu);
    }

    /**
     * Start Card Service test mode. This method is called at the beginning
     * of a test.
     */
    public void startTest(String workingDir, int numberOfExecutions) throws CardProxyException {
        service.startTest(workingDir, numberOfExecutions);
    }

    /**
     * Stop Card Service test mode. This method is called at the end of
     * a test. This method is used as cleanup routine for test resources,
     * to minimize affects on the next test.
     */
    public void stopTest() throws CardProxyException {
        service.stopTest();
    }

    /**
     * Deletes newest installs first, since peek() returns the top of the stack. The loop ends only
     * because each successful deletePackageAndInstances() removes its own entry. A failed deletion
     * throws and leaves the remaining entries on the stack.
     */
    public void deleteInstalledPackages() throws CardProxyException {
        // reset the card to get out of any active card applet session
        reset();
        while (!installedPackages.isEmpty()) {
            AppletID aid = installedPackages.peek();
            boolean status = deletePackageAndInstances(aid, aid.toString());
            if (!status) {
                throw new FrameworkException(I18n.getString("package.deletion.failed", aid.toString()));
            }
        }
    }

    public void releaseTerminal() {
        // hand the terminal back to the pool so it can be reused
        CardServicesPool.releaseTerminal(terminal);
    }

    public boolean validateCardService() {
        // Only a ValidationException counts as an invalid service. Other runtime exceptions from
        // the validator propagate to the caller.
        try {
            // validate this card service
            return TerminalServiceValidator.validate(terminal);
        } catch(ValidationException vex) {
            // treat a failure in validation as invalidation of the card service
            return false;
        }
    }

    public boolean initializeCardService() {
        // if wrapped card service is GPOverETSICardService,
        // set its "card" to the card inserted in this terminal
        // else is is a no-op
        if (this.service != null) {
            // Only a GPOverETSICardService has to be bound to the card in this terminal. Any other
            // wrapped service, or none at all, counts as initialised.
            if (this.service instanceof GPOverETSICardService) {
                try {
                    ((GPOverETSICardService)this.service).
                                                setCard(this.terminal.getInsertedCard());
                    //return it is successful
                    return true;
                } catch (Exception ex) {
                    // Any failure, including a missing terminal or card, reports initialisation as
                    // failed instead of throwing.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Get the state of the CardService.
     * @return the state.
     */
    public StatefulCardTerminal.State getState() {
        // State, label and name all live on the terminal, so these methods require
        // setCardTerminal() to have been called.
        return this.terminal.getState();
    }

    /**
     * Get the name of the CardService.
     * @return the name.
     */
    public String getTerminalName() {
        return this.terminal.getLabel();
    }

    /**
     * Set the name of the CardService.
     * @param name The name.
     */
    public void setTerminalName(String name) {
        this.terminal.setLabel(name);
    }

    public String toString() {
        return "GPCardService for terminal: "+this.terminal;
    }

    /**
     * Set the state of the CardService. The state may also be modified by
     * the CardService.
     * @param state The new state.
     */
    public void setState(StatefulCardTerminal.State state) {
        this.terminal.setState(state);
    }

    /**
     * Read the package AID from the package's Header.cap file
     * found in the specified zip file.
     */
    private static AppletID getPackageID(String capFileName) throws
        DeploymentException {
        ZipFile zf = null;
        // Open the zip file.
        try {
            zf = new ZipFile(capFileName);
        } catch (IOException iex) {
            throw new DeploymentException(I18n.getString("no.cap.file", capFileName));
        }

        // Iterate over zip entries and find the Header file
        ZipEntry headerZipEntry = null;
        Enumeration<? extends ZipEntry> e = zf.entries();
        while (e.hasMoreElements()) {
            ZipEntry ze = e.nextElement();
            // Takes the first entry whose name ends with Header.cap, whatever directory prefix it
            // has. If none matches, the method returns null.
            if (ze.getName().endsWith("Header.cap")) {
                headerZipEntry = ze;
                break;
            }
        }

        // Extract the package AID from the header zip entry
        AppletID aid = null;
        InputStream headerDataStream = null;
        if (headerZipEntry != null) {
            try {
                headerDataStream = zf.getInputStream(headerZipEntry);
                // skip till AID length field
                headerDataStream.skip(PACKAGE_AID_LENGTH_POS);
                // read the package AID length
                int packageAidLength = headerDataStream.read();

                // read the package AID bytes
                byte[] packageAIDBytes = new byte[packageAidLength];
                // The returned count is not checked. A short stream leaves the tail of the array
                // as zeros.
                headerDataStream.read(packageAIDBytes, 0, packageAidLength);
                aid = new AppletID(packageAIDBytes);
            } catch (IOException iex) {
                throw new DeploymentException(I18n.getString("error.reading.package.aid", capFileName));
            } finally {
                try {
                    if (headerDataStream != null) {
                        headerDataStream.close();
                    }
                } catch (IOException io) {
                    // ignore
                }
                try {
                    zf.close();
                } catch (IOException io) {
                    // ignore
                }
            }
        } else {
            try {
                zf.close();
            } catch (IOException io) {
                // ignore
            }
        }
        return aid;
    }
}

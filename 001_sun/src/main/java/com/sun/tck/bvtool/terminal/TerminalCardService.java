/*
 * Wraps another CJCKCardService for one StatefulCardTerminal: most card operations pass straight
 * to the wrapped service, while terminal state, label, release and the inserted Card record come
 * from the terminal. setCardTerminal must be called before any terminal-based method, and init
 * must run before log is used. deleteInstalledPackages deletes the packages the Card has recorded.
 * If that fails, it selects each recorded applet, sends it a fixed command and tries the deletions
 * again. initializeCardService hands the inserted Card to a GPOverETSICardService.
 */
package com.sun.tck.bvtool.terminal;

import com.sun.javacard.cjck.I18n;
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
import com.sun.tck.me.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TerminalCardService implements CJCKCardService {

    /**
     * Terminal whose inserted Card drives package cleanup and whose state and label this service
     * exposes.
     */
    private StatefulCardTerminal terminal;
    /**
     * Wrapped service that receives the forwarded calls.
     */
    private CJCKCardService service;
    /**
     * Created by init.
     */
    protected Logger log;
    protected Properties serviceProperties = new Properties();

    public TerminalCardService(CJCKCardService service) {
        this.service = service;
    }

    /**
     * Passes the same terminal to the wrapped service so both act on it.
     */
    public void setCardTerminal(StatefulCardTerminal terminal) {
        this.terminal = terminal;
        if (service != null) {
            service.setCardTerminal(terminal);
        }
    }

    public StatefulCardTerminal getCardTerminal() {
        return terminal;
    }

    public CJCKCardService getBaseCardService() {
        return service;
    }

    public CommunicationService getCommunicationService(int communicationType) throws CardProxyException {
        return service.getCommunicationService(communicationType);
    }

    /*
     * not implemented
     */
    public String convertPackage(String containingPackageAID, AppletID packageID,
            int major, int minor, String userClasspath,
            String packageClassJar,
            boolean generateDebugInformation, String rootdir,
            AppletProperties[] applets) throws FrameworkException {
        // Always throws UnsupportedOperationException, as loadCapFileApplets and
        // loadClassFileApplets also do.
        throw new UnsupportedOperationException(I18n.getString("cardservice.unsupported.operation"));
    }

    public boolean deleteAppletInstances(AppletProperties[] appletInfo) throws CardProxyException {
        return service.deleteAppletInstances(appletInfo);
    }

    public boolean deletePackage(AppletID packageid, String cap_file) throws CardProxyException {
        return service.deletePackage(packageid, cap_file);
    }

    public boolean deletePackageAndInstances(AppletID packageid, String cap_file) throws CardProxyException {
        return service.deletePackageAndInstances(packageid, cap_file);
    }

    public Hashtable getProperties() {
        return service.getProperties();
    }

    /**
     * Initialises the wrapped service first, then creates the logger at level 0 on the same
     * writers.
     */
    public void init(String[] fixParam, PrintWriter out, PrintWriter err) {
        service.init(fixParam, out, err);
        log = new com.sun.javacard.referenceimpl.Logger(0, out, err);
    }

    public boolean installCAPFile(AppletProperties[] a, String CAPFileName,
            String oustream) throws CardProxyException {
        return service.installCAPFile(a, CAPFileName, oustream);
    }

    /*
     * not implemented
     */
    public boolean loadCapFileApplets(String[] capFileNames,
            AppletProperties[] appletProperties,
            String outstreamFile) throws DeploymentException {
        throw new UnsupportedOperationException(I18n.getString("cardservice.unsupported.operation"));
    }

    /*
     * not implemented
     */
    public boolean loadClassFileApplets(String[] jarFileNames,
            AppletProperties[] appletProperties,
            String rootDirName,
            String outstreamFile) throws DeploymentException {
        throw new UnsupportedOperationException(I18n.getString("cardservice.unsupported.operation"));
    }

    public void powerDown() throws CardProxyException {
        service.powerDown();
    }

    public void powerUp() throws CardProxyException {
        service.powerUp();
    }

    public void reset() throws CardProxyException {
        service.reset();
    }

    public ResponseAPDU sendAPDU(CommandAPDU apdu) throws CardProxyException {
        return service.sendAPDU(apdu);
    }

    public void startTest(String outdir, int bytecode_verification) throws CardProxyException {
        service.startTest(outdir, bytecode_verification);
    }

    /**
     * The fallback runs only when the first pass reports a failure. The result of the second pass
     * is not checked, so this method returns normally either way unless a CardProxyException from
     * reset escapes.
     */
    public void deleteInstalledPackages() throws CardProxyException {

        boolean status = deleteInstalledPackagesInternally(getInstalledPackages());

        if (status) {
            return;
        } else {

            BVTDiscoveryUtils.getLogger().log(getClass().getName(), "Can not clean up the card");

            // The package list is read again after the failed pass, and applets are cleaned
            // package by package from last to first before the retry.
            AppletID[] list = getInstalledPackages();
            Card card = terminal.getInsertedCard();

            for (int i = list.length - 1; i >= 0; i--) {
                
                for (String appletAid : card.getInstalledApplets(list[i])) {
                    cleanUpApplet(Utils.parse(appletAid));
                }
            }

            deleteInstalledPackagesInternally(list);
        }
    }

    /**
     * Fixed command sent to each selected applet during cleanup; the 0x00 - n forms produce the
     * negative byte values needed for bytes above 0x7F in a byte array literal.
     */
    private static byte[] cleanUpApdu = {0x00 - 128, 0x20,
        0x00 - 1, 0x00, 0x01, 0x00 - 1};

    private void cleanUpApplet(byte[] appletAid) {

        try {

            // SELECT by AID (INS A4, P1 04, Le 127); cleanUpApdu is sent only after a successful
            // select.
            CommandAPDU select = new CommandAPDU((byte) 0, (byte) 0xA4, (byte) 0x04, (byte) 0x00, appletAid, 127);
            ResponseAPDU answer = service.sendAPDU(select);

            // 0x9000 and 0x91xx (a proactive command pending) count as success.
            if (answer.sw() == 0x9000 || (answer.sw() & 0xFF00) == 0x9100) {

                CommandAPDU cmd = new CommandAPDU(cleanUpApdu);
                answer = service.sendAPDU(cmd);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Copies the Card's recorded package list into an array, keeping its order.
     */
    private AppletID[] getInstalledPackages() {

        Card card = terminal.getInsertedCard();
        List<AppletID> l = card.getInstalledPackages();
        AppletID[] retVal = new AppletID[l.size()];
        int pos = 0;
        for (AppletID aid : l) {
            retVal[pos++] = aid;
        }
        return retVal;
    }

    /**
     * Resets the card, then deletes packages from last to first, passing the AID string as the CAP
     * file name; an empty array returns true.
     */
    private boolean deleteInstalledPackagesInternally(AppletID[] aids) throws CardProxyException {
        reset();

        boolean retVal = true;

        for (int i = aids.length - 1; i >= 0; i--) {
            AppletID aid = aids[i];

            try {
                // The call comes before && retVal, so every package is still attempted after a
                // failure. A package that throws is logged and sets retVal to false.
                retVal = deletePackageAndInstances(aid, aid.toString()) && retVal;
            } catch (Exception e) {
                BVTDiscoveryUtils.getLogger().logException(getClass().getName(), e);
                retVal = false;
            }
        }

        return retVal;
    }

    public void stopTest() throws CardProxyException {
        service.stopTest();
    }

    public void releaseTerminal() {
        // Hands the terminal back to TerminalsPool.
        TerminalsPool.releaseTerminal(terminal);
    }

    /**
     * Only a GPOverETSICardService is given the inserted Card; a failure there returns false, and
     * any other service returns true without further setup.
     */
    public boolean initializeCardService() {
        
        LoggingService log =  BVTDiscoveryUtils.getLogger();

        log.log("TerminalCardService", "In initializeCardService() for {0}", terminal);

        if (service != null && service instanceof GPOverETSICardService) {
            try {
                ((GPOverETSICardService)service).setCard(terminal.getInsertedCard());
                
            } catch (Exception e) {
                return false;
            }
        }
        
        return true;
    }

    public StatefulCardTerminal.State getState() {
        return terminal.getState();
    }

    public String getTerminalName() {
        return terminal.getLabel();
    }
    
    public void setTerminalName(String name) {
        terminal.setLabel(name);
    }

    public String toString() {
        return "TerminalCardService for terminal: " + terminal;
    }

    public void setState(StatefulCardTerminal.State state) {
        // Changes the terminal state first, then logs the new state.
        terminal.setState(state);

        LoggingService log =  BVTDiscoveryUtils.getLogger();

        log.log("TerminalCardService", "CardService state set to {0}", state);
    }

    /**
     * Number of bytes skipped in the Header component before the byte holding the package AID
     * length.
     */
    private static final long PACKAGE_AID_LENGTH_POS = 12L;

    /**
     * gets package ID
     *
     * @param capFileName String
     * @throws DeploymentException
     * @return AppletID
     */
    private static AppletID getPackageID(String capFileName) throws DeploymentException {
        // extract Java package AID from CAP file (Header.cap)
        ZipFile zip = null;

        // A CAP file that cannot be opened as a zip becomes a DeploymentException naming the file.
        try {
            zip = new ZipFile(capFileName);
        } catch (IOException ex) {
            throw new DeploymentException(I18n.getString("no.cap.file", capFileName));
        }

        // The first entry whose name ends with Header.cap is used; if there is none, the method
        // returns null.
        ZipEntry headerEntry = null;
        for (Enumeration<? extends ZipEntry> entries = zip.entries();
                entries.hasMoreElements();) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            if (entry.getName().endsWith("Header.cap")) {
                headerEntry = entry;
                break;
            }
        }

        AppletID aid = null;

        if (headerEntry != null) {

            InputStream in = null;
            try {
                in = zip.getInputStream(headerEntry);
                // After the skipped bytes, one length byte is read and then that many AID bytes.
                in.skip(PACKAGE_AID_LENGTH_POS);
                int packageAidLength = in.read(); // package class's AID length
                byte[] aidBytes = new byte[packageAidLength];
                in.read(aidBytes, 0, packageAidLength);
                aid = new AppletID(aidBytes);
            } catch (IOException ex) {
                throw new DeploymentException(I18n.getString("error.reading.package.aid", capFileName));
            } finally {
                try {
                    // Close errors are ignored so they do not replace the AID result or an earlier
                    // DeploymentException.
                    in.close();
                } catch (IOException ioe) {
                }
            }
        }
        return aid;
    }

}

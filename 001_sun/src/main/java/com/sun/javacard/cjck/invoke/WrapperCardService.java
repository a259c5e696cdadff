/*
 * Wraps a card service and passes conversion, loading, install, delete and session calls straight
 * through to it, while caching communication services by interface number. The interface given at
 * construction becomes the primary service for power, reset and APDU traffic. With dual I/O on
 * interface 2, the interface 1 service is powered up before the primary service and powered down
 * after it, so both stay in step. Other interfaces are fetched from the wrapped service on first
 * request and reused after that.
 */
package com.sun.javacard.cjck.invoke;

import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CardService;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.CommunicationService;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.tck.bvtool.terminal.StatefulCardTerminal;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Map;

public class WrapperCardService implements CJCKCardService
{
    private CardService cardService;
    private CommunicationService comService;
    /**
     * Holds the interface 1 service, set only by the dual-I/O constructor when the interface is 2;
     * otherwise it stays null.
     */
    private CommunicationService contactedDualService;
    /**
     * Maps each boxed interface number to its communication service; the first service stored for
     * a number is kept.
     */
    private Map services;
    /**
     * True only when dual I/O is supported and the wrapper was built for interface 2.
     */
    private boolean isContactedAffected = false;

    /**
     * The primary service is fetched once and put in the cache, so getCommunicationService(iface)
     * returns this same object.
     */
    public WrapperCardService(CardService cardService, int iface)
        throws CardProxyException
    {
        this.cardService = cardService;
        services = new Hashtable();
        comService = cardService.getCommunicationService(iface);
        addService(iface, comService);
    }

    public WrapperCardService(CardService cardService, int iface,
                              boolean isDualIOSupported) throws
                              CardProxyException
    {
        // With dual I/O, interface 2 also drives the service of interface 1
        if (isDualIOSupported && iface == 2)
        {
            isContactedAffected = true;
            // The interface 1 service is not put in the cache, so a later request for interface 1
            // calls the wrapped service again.
            contactedDualService = cardService.
                                   getCommunicationService(1);
        }

        this.cardService = cardService;
        services = new Hashtable();
        comService = cardService.getCommunicationService(iface);
        addService(iface, comService);
    }

    public void startTest(String workingDir, int numberOfExecutions)
            throws CardProxyException
    {
        // Session start and stop go only to the wrapped service; the communication services are
        // not powered here.
        cardService.startTest(workingDir, numberOfExecutions);
    }

    public void stopTest()
            throws CardProxyException
    {
        cardService.stopTest();
    }

    public String convertPackage(String packageName,
                                 AppletID packageAid,
                                 int majorVersion,
                                 int minorVersion,
                                 String classRootDir,
                                 String exportRootDir, boolean isExportMap,
                                 String outputRootDir,
                                 AppletProperties[] apa)
            throws CardProxyException
    {
        return cardService.convertPackage(packageName, packageAid, majorVersion,
                                          minorVersion, classRootDir,
                                          exportRootDir, isExportMap,
                                          outputRootDir, apa);
    }

    public boolean loadClassFileApplets(String[] packageNames,
                                        AppletProperties[] appletProperties,
                                        String classRootDir,
                                        String outputRootDir)
            throws CardProxyException
    {
        return cardService.loadClassFileApplets(packageNames, appletProperties,
                                                classRootDir, outputRootDir);
    }

    public boolean loadCapFileApplets(String[] capfiles,
                                      AppletProperties[] appletProperties,
                                      String outputRootDir)
            throws CardProxyException
    {
        return cardService.loadCapFileApplets(capfiles, appletProperties,
                                              outputRootDir);
    }

    public void init(String[] args, PrintWriter out, PrintWriter ref)
    {
        cardService.init(args, out, ref);
    }

    public Hashtable getProperties()
    {
        return cardService.getProperties();
    }

    public CommunicationService getCommunicationService(int iface)
            throws CardProxyException
    {
        // Returns the cached service if present; otherwise it fetches the service and caches it.
        return getService(iface);
    }

    public void powerUp()
            throws CardProxyException
    {
        // The interface 1 service is powered up first, before the primary service.
        if (isContactedAffected)
        {
            contactedDualService.powerUp();
        }
        comService.powerUp();
    }

    public void powerDown()
            throws CardProxyException
    {
        // Powering down reverses the power-up order.
        comService.powerDown();
        if (isContactedAffected)
        {
            contactedDualService.powerDown();
        }
    }

    public void reset()
            throws CardProxyException
    {
        // A reset is a power cycle of the primary service. With dual I/O, the interface 1 service
        // gets its own reset call between the power-down and the power-up.
        comService.powerDown();
        if (isContactedAffected)
        {
            contactedDualService.reset();
        }
        comService.powerUp();
    }

    public boolean installCAPFile(AppletProperties[] appletPropertiesArray,
                                  String aCAPFileName, String outputDir)
            throws CardProxyException
    {
        return cardService.installCAPFile(appletPropertiesArray, aCAPFileName,
                                          outputDir);
    }

    public ResponseAPDU sendAPDU(CommandAPDU capdu)
            throws CardProxyException
    {
        // APDUs go through the primary interface; other interfaces are reached through
        // getCommunicationService.
        return comService.sendAPDU(capdu);
    }

    public boolean deleteAppletInstances(AppletProperties[] applets)
            throws CardProxyException
    {
        return cardService.deleteAppletInstances(applets);
    }

    public boolean deletePackage(AppletID packageID, String packageName)
            throws CardProxyException
    {
        return cardService.deletePackage(packageID, packageName);
    }

    public boolean deletePackageAndInstances(AppletID packageID,
                                             String packageName)
            throws CardProxyException
    {
        return cardService.deletePackageAndInstances(packageID, packageName);
    }

    private void addService(int iface, CommunicationService comService)
    {
        Integer key = new Integer(iface);
        // A service already stored under this interface is never replaced.
        if (!services.containsKey(key))
        {
            services.put(key, comService);
        }
    }

    private CommunicationService getService(int iface)
            throws CardProxyException
    {
        // Keys are boxed interface numbers, the same as in addService.
        Integer key = new Integer(iface);
        CommunicationService comService =
                (CommunicationService)services.get(key);

        if (comService == null)
        {
            comService = cardService.getCommunicationService(iface);
            addService(iface, comService);
        }
        return comService;
    }

    public void setCardTerminal(StatefulCardTerminal terminal)
    {
        // Only the wrapped service receives the terminal; the cached communication services are
        // not touched here.
        cardService.setCardTerminal(terminal);
    }

}

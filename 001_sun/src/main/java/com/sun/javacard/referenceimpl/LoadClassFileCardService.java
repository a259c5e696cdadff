package com.sun.javacard.referenceimpl;

import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.DeploymentException;
import com.sun.javacard.cjck.userinterface.FrameworkException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * This class uses the CJCRECardService to load packages from class files.
 * Converting and installation is not allowed.
 * @see CJCRECardService
 */
public class LoadClassFileCardService extends CJCRECardService {
    
    /** Creates a new instance of LoadClassFileCardService. 
     * Executes superclass's default contsrtuctor.
     */
    public LoadClassFileCardService() {
    }

    /** Creates a new instance of LoadClassFileCardService. 
     * @param port the port passed to the superclass constructor
     * @throws IOException if the superclass constructor fails
     */
    public LoadClassFileCardService(int port) throws IOException {
        super(port);
    }
        
    /**
     * Converting is not performed as part of this service.
     * @throws FrameworkException always.
     * @return path to cap file, null if failed otherwise throws an exception.
     */
    @Override
    public String convertPackage(final String packageName,
                                 final AppletID packageAid,
                                 int majorVersion,
                                 int minorVersion,
                                 final String classRootDir,
                                 final String exportRootDir,
                                 final boolean isExportMap,
                                 final String outputDir, 
                                 final AppletProperties[] apa) 
        throws FrameworkException {
        throw new FrameworkException("Conversion is unsupported");
    }

    /**
     * Loads packages from class files: each package is converted and the
     * resulting cap file is installed.
     * @throws DeploymentException if a framework error occurs.
     * @return true if successful, else false.
     */
    @Override
    public boolean loadClassFileApplets(final String[] packages, final AppletProperties[] apa, final String classDir, final String outputDir) 
        throws DeploymentException {
        // The RI api export files are listed first, then outputDir, joined by the path separator.
        String exportPath = serviceProperties.getProperty("RI") + File.separator + "api_export_files"+File.pathSeparator + outputDir;
        try {
            // Powers up once before the loop, not once per package.
            powerUp();            
            for (int i=0; i<packages.length; i++) {
                AppletProperties [] applets = getAppletProperties(packages[i], apa);
                // Calls super directly because this class's convertPackage always throws. The
                // version is fixed at 0.1.
                String capFile = super.convertPackage(packages[i], getPackageAid(packages[i], applets), 0, 1, classDir, exportPath, false, outputDir, applets);
                // Stops at the first failure. Packages already installed remain on the card.
                if (capFile == null) {
                    return false;
                }
                // Applet properties go only with the last package, so every package is loaded
                // before any instance is created. Earlier packages get an empty array.
                if (!super.installCAPFile((i == packages.length - 1) ? apa : new AppletProperties[0], capFile, outputDir)) {
                    return false;
                }
            }
            return true;
        } catch (FrameworkException ex) {
            // Only the message is kept. The original exception is not attached as cause.
            throw new DeploymentException(ex.getMessage());
        }        
    }
    
    /* Returns all applet properties for given package. */
    private AppletProperties[] getAppletProperties(String packName, AppletProperties[] applets) 
                                                        throws DeploymentException {
        ArrayList retVal = new ArrayList();
        for (int i=0; i<applets.length; i++) {
            if (applets[i].getPackageName().equals(packName)) {
                retVal.add(applets[i]);
            }
        }
        return (AppletProperties[]) (AppletProperties[]) retVal.toArray(new AppletProperties[retVal.size()]);
    }
    // TODO: if faster way is needed, use textual name of the package as increment in 5th byte of RID
    // for non-applet packages (after it is possible to convert and load class files in separate
    // threads within one session).
    long packageCount = new Random().nextInt();
    /**
     * 13 bytes, of which only the first 5 are used, as the RID.
     */
    byte[] defaultRID = new byte[]{(byte) 0xA0, 0x02, 0x00, 0x00, 0x62, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    /* Returns package aid for given package.
     * for packages with applet classes, RID is the same as AID's of those applet classes.
     */
    private AppletID getPackageAid(String packName, AppletProperties[] applets) 
        throws DeploymentException {
        byte[] retVal = new byte[13];
        // A package with applets takes the RID of its first applet's AID. That AID must have at
        // least 5 bytes.
        byte[] rid = ((applets == null) || (applets.length == 0)) ? defaultRID : applets[0].getAID().getBytes();
        for (int i=0; i<5; i++) {
            retVal[i] = rid[i];
        }
        long count;
        // AID has to be different from AID's of applet classes in package.
        do {
            // Writes the counter little-endian into bytes 5 to 12 and retries while the AID equals
            // an applet AID. Example: count 0x0102 gives 02 01 00 00 00 00 00 00. The start value
            // is a random int and may be negative, in which case the high bytes are 0xFF.
            count = packageCount++;
            for (int i=5; i<13; i++) {
                retVal[i] = (byte) count;
                count>>=8;
            }
        } while(isIncluded(retVal, applets));
        
        StringBuffer message = new StringBuffer("Created package AID for package:");
        message.append(packName);
        message.append(" -");
        for (int i=0; i<retVal.length; i++) {
            message.append(" 0x");
            // Hex digits are not zero-padded, so 5 prints as 0x5.
            message.append(Integer.toHexString(0xFF & retVal[i]));
        }
        log.log(message.toString(), Logger.MESSAGE);            
        return new AppletID(retVal);
    }
    
    /* Checks whether the array is a included in array of applet properties. */
    private boolean isIncluded(byte[] retVal, AppletProperties[] applets) {
        // With no applets there is nothing to collide with.
        if (applets == null) {
            return false;
        }
        for (int i=0; i<applets.length; i++) {
            if (equals(retVal, applets[i].getAID().getBytes())) {
                return true;
            }
        }
        return false;
    }
    
    /* compares two arrays */
    private static boolean equals(byte[] left, byte[] right) {
        // Arrays of different lengths are never equal.
        if (left.length != right.length) {
            return false;
        }
        for (int i=0; i<left.length; i++) {
            if (left[i] != right[i]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Cap files cannot be loaded as part of this service
     * @throws DeploymentException always.
     * @return true if successful, else false.
     */
    @Override
    public boolean loadCapFileApplets(final String[] capfiles, final AppletProperties[] apa, final String outputDir) 
        throws DeploymentException {
        throw new DeploymentException("Loading of the cap files is unsupported");
    }
    
    /**
     * Installation is unsupported as part of this service.
     * @throws DeploymentException always.
     * @return true if successful, else false.
     */
    @Override
    public boolean installCAPFile(AppletProperties[] appletPropertiesArray, String aCAPFileName, String outputDir) 
        throws DeploymentException {
        throw new DeploymentException("Installation is unsupported.");
    } 
}

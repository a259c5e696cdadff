package com.sun.javacard.globalimpl;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.invoke.CardServicesPool;
import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.BinaryToolService;
import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.CommunicationService;
import com.sun.javacard.cjck.userinterface.DeploymentException;
import com.sun.javacard.cjck.userinterface.FrameworkException;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.javacard.referenceimpl.Logger;
import com.sun.tck.bvtool.etsi.gp.GPOverETSICardService;
import com.sun.tck.bvtool.terminal.StatefulCardTerminal;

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
 * This class forwards the card service calls to a real card service bound to
 * a terminal and keeps track of the packages it has installed.
 *
 * @see com.sun.tck.bvtool.etsi.gp.GPOverETSICardService
 */
public class GPCardService implements BinaryToolService {

    /**
     * The terminal used by this card service.
     */
    private StatefulCardTerminal terminal;
    
    /**
     * The <code>CJCKCardService</code> that implements the real card
     * interface.
     */
    private CJCKCardService service;
    
    /**
     * Kept so validateCardService can pass the same writers to ServiceValidator.
     */
    private PrintWriter out;
    private PrintWriter ref;

    /**
     * A <code>Logger</code> writing to the output and reference writers.
     */
    protected Logger log;

    /**
     * A property list to store all the relevant properties for the current test
     * execution.
     */
    protected Properties serviceProperties = new Properties();

    /**
     * Holds the list of installed packages
     */
    private Stack<AppletID> installedPackages = new Stack<AppletID>();
    

    public void setRealCardService(CJCKCardService service) {
        this.service = service;
    }
    
    public void setCardTerminal(StatefulCardTerminal terminal) {
        this.terminal = terminal;
        // The terminal reaches the real service only if setRealCardService ran first. Otherwise
        // the real service keeps no terminal until this is called again.
        if (service != null) {
        	service.setCardTerminal(terminal);
        }
    }
    
    public StatefulCardTerminal getCardTerminal() {
        return terminal;
    }

    /**
     * Gets the specified Communication Service from the real card service.
     *
     * @param iface id of the communication service required
     *
     * @see com.sun.javacard.cjck.userinterface.CommunicationService
     */
    public CommunicationService getCommunicationService(int iface)
            throws FrameworkException {
        try {
			return service.getCommunicationService(iface);
		} catch (com.sun.javacard.cjck.userinterface.CardProxyException ex) {
			// Only the message is kept; the original exception and its stack trace are dropped.
			// Every wrapper below does the same.
			throw new FrameworkException(ex.getMessage());
		}
    }

    /**
     * Not supported by this card service.
     *
     * @throws UnsupportedOperationException always.
     */
    public String convertPackage(String packageName,
            AppletID packageAid,
            int majorVersion,
            int minorVersion,
            String classRootDir,
            String exportRootDir,
            boolean isExportMap,
            String outputRootDir,
            AppletProperties apa[])
            throws FrameworkException {
        throw new UnsupportedOperationException(I18n.getString("cardservice.unsupported.operation"));
    }

    /**
     * Delete instances of already installed applets on the card.
     *
     * @param applets array of applets to be unloaded.
     *
     * @return <code>true</code> if the applets are succefully deleted
     * 			<code>false</code> otherwise.
     *
     * @throws DeploymentException if the real card service fails
     */
    public boolean deleteAppletInstances(AppletProperties applets[])
            throws DeploymentException {
    	try {
			return service.deleteAppletInstances(applets);
		} catch (com.sun.javacard.cjck.userinterface.CardProxyException ex) {
			throw new DeploymentException(ex.getMessage());
		}
	}

    /**
     * Delete a package from the card and drop it from the list of installed
     * packages when the deletion succeeds.
     *
     * @param packageID The AID of the package to be deleted.
     * @param packageName The name of the package to be deleted.
     *
     * @return <code>true</code> if the package deleted successfully and <code>
     * 			false</code> otherwise.
     *
     * @throws DeploymentException
     *             for exceptions
     */
    public boolean deletePackage(AppletID packageID, String packageName) throws DeploymentException {
        try {
			boolean deleted = service.deletePackage(packageID, packageName);
			if (deleted) {
			    // Stack.remove(Object) drops the first entry that matches by AppletID.equals. A
			    // package this class did not install leaves the stack unchanged.
			    installedPackages.remove(packageID);
			}
			return deleted;
		} catch (com.sun.javacard.cjck.userinterface.CardProxyException ex) {
			throw new DeploymentException(ex.getMessage());
		}
	}

    /**
     * Deletes the specified package including all its applets and drops it
     * from the list of installed packages when the deletion succeeds.
     *
     * @param packageID The package AID.
     * @param name The name of the package.
     * @return <code>true</code> if the package is removed successfully, <code>
     * 			false</code> otherwise.
     * @throws DeploymentException on any failure in this process.
     */
    public boolean deletePackageAndInstances(AppletID packageID, String name) throws DeploymentException {
        try {
			boolean deleted = service.deletePackageAndInstances(packageID, name);
			if (deleted) {
			    // This removal is what lets the loop in deleteInstalledPackages move on to the
			    // next package.
			    installedPackages.remove(packageID);
			}
			return deleted;
		} catch (com.sun.javacard.cjck.userinterface.CardProxyException ex) {
			throw new DeploymentException(ex.getMessage());
		}
	}

    /**
     * Returns the properties of the real card service.
     */
    public Hashtable getProperties() {
    	return this.service.getProperties();
	}

    /**
     * Initializes the real card service and the logger.
     *
     * @param args is the command line arguments passed to the test client
     * 			application.
     * @param outLog A <code>PrintWriter</code> to be used for writing all the
     * 			log messages.
     * @param trcLog A <code>PrintWriter</code> for reference messages.
     */
    public void init(String args[], PrintWriter outLog, PrintWriter trcLog) {
        this.out = outLog;
        this.ref = trcLog;
        // setRealCardService must be called first; a null service throws NullPointerException. The
        // real service is initialised before the logger is created.
        this.service.init(args, outLog, trcLog);
        log = new Logger(0, outLog, trcLog);
    }

    /**
     * Install the specified CAP file and remember its package AID.
     *
     * @param appletPropertiesArray
     *            array of AppletProperties for all the applets to be
     *            installed from the CAP file to be loaded.
     *
     * @param aCAPFileName
     *            name of the CAP file to be loaded and installed.
     *
     * @param outputDir
     *            an optional directory where any of the output information
     *            of the test execution can be stored.
     *
     * @return
     *            <code>true</code> if the given applets are installed
     *            successfully
     *            <code>false</code> otherwise.
     *
     * @throws DeploymentException
     *             if the install has failed or the package AID cannot be read.
     */
    public boolean installCAPFile(AppletProperties appletPropertiesArray[], String aCAPFileName, String outputDir)
            throws DeploymentException {
    	try {
			// The recorded AID is read from the CAP file's Header component, not from the applet
			// properties. If that read throws after a successful install, the package is never
			// recorded.
			boolean installed = service.installCAPFile(appletPropertiesArray, aCAPFileName, outputDir);
			if (installed) {
			    System.out.println("Installed CAP file:" + aCAPFileName + " with AID: " + getPackageID(aCAPFileName));
			    // Pushing keeps the newest package on top, so deleteInstalledPackages removes
			    // packages in reverse install order.
			    installedPackages.push(getPackageID(aCAPFileName));
			}
			return installed;
		} catch (com.sun.javacard.cjck.userinterface.CardProxyException ex) {
			throw new DeploymentException(ex.getMessage());
		}
	}

    /**
     * Not supported by this card service.
     *
     * @throws UnsupportedOperationException always.
     */
    public boolean loadCapFileApplets(String capfiles[], AppletProperties appletProperties[], String outputRootDir)
            throws DeploymentException
    {
        throw new UnsupportedOperationException(I18n.getString("cardservice.unsupported.operation"));
    }

    /**
     * Not supported by this card service.
     *
     * @throws UnsupportedOperationException always.
     */
	public boolean loadClassFileApplets(String[] packageNames,
			AppletProperties[] appletProperties, String classRootDir, String outputRootDir)
			throws com.sun.javacard.cjck.userinterface.DeploymentException {
		throw new UnsupportedOperationException(I18n.getString("cardservice.unsupported.operation"));
	}

	/**
     * Powers down the card through the real card service.
     *
     * @throws FrameworkException if any errors during power down.
     */
    public void powerDown() throws FrameworkException {
    	try {
			service.powerDown();
		} catch (com.sun.javacard.cjck.userinterface.CardProxyException ex) {
			throw new FrameworkException(ex.getMessage());
		}
	}

    /**
     * Powers up the card through the real card service.
     *
     * @throws FrameworkException if any errors during powerUp the card.
     */
    public void powerUp() throws FrameworkException {
    	try {
			service.powerUp();
		} catch (com.sun.javacard.cjck.userinterface.CardProxyException ex) {
			throw new FrameworkException(ex.getMessage());
		}
	}

    /**
     * Resets the card through the real card service.
     *
     * @throws FrameworkException during card reset errors.
     */
    public void reset() throws FrameworkException{
    	try {
			service.reset();
		} catch (com.sun.javacard.cjck.userinterface.CardProxyException ex) {
			throw new FrameworkException(ex.getMessage());
		}
	}

    /**
     * Sends the APDU to the card through the real card service.
     *
     * @param capdu the APDU to be sent to the card.
     *
     * @return the response APDU from the card.
     *
     * @throws FrameworkException if any errors during communication.
     */
    public ResponseAPDU sendAPDU(CommandAPDU capdu) throws FrameworkException {
    	try {
			return service.sendAPDU(capdu);
		} catch (com.sun.javacard.cjck.userinterface.CardProxyException ex) {
			throw new FrameworkException(ex.getMessage());
		}
	}

    /**
     * This method gets called to start the test run. 
     *
     * @param testResultDir local directory to be used to store any additional information 
     * 			generated during the execution of the test.
     * @param testRunCounter A number representing this test run.
     * 
     * @exception FrameworkException for any errors during test execution.
     */
    public void startTest(String testResultDir, int testRunCounter) throws FrameworkException {
    	try {
			service.startTest(testResultDir, testRunCounter);
		} catch (com.sun.javacard.cjck.userinterface.CardProxyException ex) {
			throw new FrameworkException(ex.getMessage());
		}
	}

    /**
     * Delete all the previouly installed packages one by one starting from the
     * most recently installed package. Any failure during deletion of a
     * package makes this method throw.
     *
     * @throws FrameworkException
     *             if any errors during deletion of each package.
     */
    public void deleteInstalledPackages() throws FrameworkException {
        // A reset failure throws before any package is touched, and every AID stays recorded.
        reset();
        while (!installedPackages.isEmpty()) {
            // The loop peeks rather than pops. An AID leaves the stack only through a successful
            // deletePackageAndInstances, so a failed one stays recorded for a later call.
            AppletID aid = installedPackages.peek();
            try {
                System.out.println("deleting package with AID:" + aid);
                // a successful deletion removes the AID from the stack
                boolean deleted = deletePackageAndInstances(aid, aid.toString());
                if (!deleted) {
                    // Throwing stops the loop, and this package and all older ones remain on the
                    // stack.
                    throw new FrameworkException(I18n.getString("package.deletion.failed", aid.toString()));
                }
            } catch (DeploymentException ex) {
                throw new FrameworkException(ex.getMessage());
            }
        }
    }

    /**
     * This is called by the test framework to indicate that the test execution 
     * is completed.
     *
     * @exception FrameworkException for any errors during test execution.
     */
    public void stopTest() throws FrameworkException {
    	try {
			service.stopTest();
		} catch (com.sun.javacard.cjck.userinterface.CardProxyException ex) {
			throw new FrameworkException(ex.getMessage());
		}
	}
    /**
     * Release the terminal in use back to the pool.
     */
    public void releaseTerminal() {
        // The terminal field is not cleared, so getState and the label methods still reach the
        // released terminal.
        CardServicesPool.releaseTerminal(this.terminal);
    }

    public boolean validateCardService() {
        System.out.println("In validateCardService()");
        try {
            // A ValidationException is only printed; callers see just false.
            return ServiceValidator.validate(this, this.out, this.ref);
        } catch (com.sun.javacard.cjck.userinterface.ValidationException ex) {
            System.out.println("Validation fails: " + ex);
            return false;
        }
    }

    public boolean initializeCardService() {
        System.out.println("In initializeCardService() for "+this.terminal);
        // Only a GPOverETSICardService gets the inserted card bound. Any exception there,
        // including a null terminal, yields false. Other services return true with no checks.
        if(service != null && service instanceof GPOverETSICardService) {
        	try {
        		((GPOverETSICardService)service).setCard(this.terminal.getInsertedCard());
        	} catch (Exception e) {
        		return false;
        	}
        } 
        return true;
    }

    public StatefulCardTerminal.State getState() {
        // This, getTerminalName, setTerminalName and setState need setCardTerminal to have run
        // first; a null terminal throws NullPointerException.
        return this.terminal.getState();
    }
    
    public String getTerminalName() {
    	return this.terminal.getLabel();
    }
    
	public void setTerminalName(String name) {
		this.terminal.setLabel(name);
	}
    
    @Override
    public String toString() {
    	return "GPCardService for terminal: "+terminal;
    }

	public void setState(StatefulCardTerminal.State state) {
	    this.terminal.setState(state);
		System.out.println("CardService state set to "+state);
	}



    /**
     * This is the number of bytes skipped in the Header component stream before the one-byte
     * package AID length. The AID bytes follow that length byte directly.
     */
    private static final long PACKAGE_AID_LENGTH_POS = 12;

    /** 
     * Get the package AID in HEADER component from the given CAP file.
     *
     * @param capFileName the CAP file name of the installed package.
     * @return the package AID, or null if the CAP file has no Header component
     * @throws DeploymentException on any I/O exceptions, i.e. the file does not exist.
     */
    private static AppletID getPackageID(String capFileName) throws DeploymentException {
        ZipFile zip = null;

        try {
            zip = new ZipFile(capFileName);
        } catch (IOException ex) {
            throw new DeploymentException(I18n.getString("no.cap.file", capFileName));
        }

        // get all zip entries
        ZipEntry headerEntry = null;
        Enumeration entries = zip.entries();

        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();

            // Matching is by name suffix, so the Header component is found under any directory
            // inside the archive. The first match wins.
            if (entry.getName().endsWith("Header.cap")) {
                headerEntry = entry;
                break;
            }

        }

        AppletID aid = null;
        InputStream in = null;
        if (headerEntry != null) {
            try {
                in = zip.getInputStream(headerEntry);
                in.skip(PACKAGE_AID_LENGTH_POS);
                // InputStream.read returns the byte unsigned, so the length is taken as 0 to 255.
                int packageAidLength = in.read();
                byte[] aidBytes = new byte[packageAidLength];
                in.read(aidBytes, 0, packageAidLength);
                aid = new AppletID(aidBytes);
            } catch (IOException ex) {
                throw new DeploymentException(I18n.getString("error.reading.package.aid", capFileName));
            } finally {
                try {
                    // A close failure is ignored so it does not replace the AID result or the read
                    // error.
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ioe) {
                }
                try {
                    zip.close();
                } catch (IOException ioe) {
                }
            }
        } else {
            try {
                zip.close();
            } catch (IOException ioe) {
            }
        }
        // This is null when the archive has no entry ending in "Header.cap".
        return aid;
    }
}

package com.sun.javacard.cjck.scripts;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.invoke.CardProxyArguments;
import com.sun.javacard.cjck.invoke.ConfigFileReader;
import com.sun.javacard.cjck.invoke.ConfiguredScript;
import com.sun.javacard.cjck.invoke.CustomizableScript;
import com.sun.javacard.cjck.invoke.Utils;
import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.OnCardException;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.javatest.Status;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Base for card test scripts: runs a script between power-up and power-down, sends APDUs and
 * checks their status words, resolves applets and packages from the config file by full name or
 * suffix, and deletes or installs them under DELETE_POLICY.
 */
public abstract class StdScript implements ConfiguredScript, CustomizableScript {

	/**
	 * Delete policies are compared with >=, so they must stay in this ascending order: NOTHING <
	 * APPLETS < PACKAGES < ALL.
	 */
	public static final byte NOTHING = 0;
	public static final byte APPLETS = 1;
	public static final byte PACKAGES = 2;
	public static final byte ALL = 3;
	protected CJCKCardService cardService;
	protected ConfigFileReader configFile; //preset after script is configured
	protected CardProxyArguments args; //preset after script customization
	protected PrintWriter out, ref;
	private boolean isExcluded;
	protected int apduCount;
	private Hashtable excluded_testcases = new Hashtable();
	protected byte DEFAULT_LE = (byte) 0x7F;
	protected byte DELETE_POLICY = ALL;

	public StdScript() {
	}

	public void setConfigFileReader(ConfigFileReader configFile) {
		this.configFile = configFile;
	}

	public ConfigFileReader getConfigFileReader() {
		return configFile;
	}

	/**
	 * Runs the script in the context of the specified
	 * card service and output streams.
	 * @param cardService The card service that this test is
	 * communicating with.
	 * @param out The output stream into which this test may
	 * write ASCII data for the purpose of logging.  It is
	 * permissible for out to be null.
	 * @param ref The reference output stream. It is
	 * permissible for ref to be null.
	 * @return Status The status of the run.
	 */
	public Status run(CJCKCardService cardService, PrintWriter out,
			PrintWriter ref) throws CardProxyException {
		// Fields are set before the exclusion check, so log() works even for an excluded script.
		init(cardService, out, ref);

		apduCount = 0;
		// An excluded script reports passed without powering up the card.
		if (isExcluded)
			return Status.passed(I18n.getString("script.excluded"));

		try {
			// powerUp sits inside the try so that powerDown runs even if powerUp or the script
			// throws. A CardProxyException still propagates after power-down.
			cardService.powerUp();
			return runScript();
		} catch (ScriptFailException e) {
			return e.getStatus();
		} finally {
			cardService.powerDown();
		}
	}

	/**
	 * Initialization of the run method.
	 * The scripts can implement and call this when they need.
	 * This method sets the cardService, out and ref class variables for use.
	 */
	
	protected void init(CJCKCardService cardService, PrintWriter out,
			PrintWriter ref) {
		this.cardService = cardService;
		this.out = out;
		this.ref = ref;
	}

	/**
	 * The script that will be run.
	 * The scripts have to implement this method.
	 */
	
	public abstract Status runScript() throws CardProxyException;

	/**
	 * Sends a command APDU to the card which provisionally is a JavaCard Runtime Environment
	 * and checks if the card responds with the specified response code.
	 * If the response code was different from the expected, the script is failed.
	 * Also writes information to the log outputs.
	 */
	
	public void sendAPDU(CommandAPDU apdu, short expectedResponse)
			throws CardProxyException {
		ResponseAPDU answer = sendAPDU(apdu); // counts the APDU

		int sw = answer.sw(); //sw is represented with  four hex digits
		// expectedResponse is a short, so 0x9B00 widens to 0xFFFF9B00; masking both sides compares
		// only the low 16 bits.
		if ((sw & 0xFFFF) != (expectedResponse & 0xFFFF)) {
			log(I18n.getString("incorrect.response", new Integer(apduCount),
					Integer.toHexString(expectedResponse & 0xFFFF), Integer
							.toHexString(sw & 0xFFFF)));
			//at this point, log msg was written to avoid redundancy
			throw new ScriptFailException(I18n.getString("incorrect.response.1",
					new Integer(apduCount)));
		}
	}

	/**
	 * This verifies the status of the responseAPDU, if ResponseAPDU is an ExceptionResponse
	 * On receiving status word 0x9C&lt;ErrorCode&gt;, an OnCardException
	 * with the error code is thrown.
	 * @param answer the Response to be checked for
	 * @return the ResponseAPDU if not an ExceptionResponse.
	 */
	public ResponseAPDU checkExceptionStatus(ResponseAPDU answer) {
		// A null response is passed through unchanged.
		if (answer != null) {
			int status = answer.sw() & 0xFFFF;
			int sw1 = extractByte(status, 1);
			int sw2 = extractByte(status, 0);
			// A status word 0x9Cxx means an on-card exception, and xx is its code. For example,
			// 0x9C05 throws with code 5.
			if (sw1 == 0x9C) {
				throw OnCardException.create(sw2, answer);
			}
		}
		return answer;
	}

	/**
	 * returns the byte of the int value at the given position
	 */
	private static int extractByte(int value, int position) {
		// Position 1 is the high byte. For 0x9C05, position 1 gives 0x9C and position 0 gives
		// 0x05.
		return (value >> (position * 8)) & 0xFF;
	}

	/**
	 * This method sends a command APDU to JCRE. If it receives response
	 * 61xx, it sends GET RESPONSE commands to JCRE (while 61xx or 62xx is received)
	 * and concatenates responses.
	 * If the final status word is 9Cxx, an OnCardException is thrown.
	 */
	public ResponseAPDU sendAPDU(CommandAPDU apdu) throws CardProxyException {
		apduCount++;
		byte[] buf;
		int offset;
		ResponseAPDU answer = cardService.sendAPDU(apdu);

		int sw = answer.sw(); //sw is represented with  four hex digits

		// Only 61xx starts chaining. Any other first status word is returned as received, after
		// the 9Cxx check.
		if ((sw & 0xFF00) != 0x6100)
			return checkExceptionStatus(answer);

		ArrayList list = new ArrayList();
		int length = 0;
		// 62xx also continues the chain once it has started. Every intermediate status word is
		// dropped, and only the final one is kept.
		while (((sw & 0xFF00) == 0x6100) || ((sw & 0xFF00) == 0x6200)) {
			list.add(answer);
			length += answer.getLe();
			// The low byte of the previous status word becomes the Le of the GET RESPONSE.
			answer = cardService.sendAPDU(getGetResponseAPDU(apdu.getCLA(),
					sw));
			sw = answer.sw();
		}
		list.add(answer);
		length += answer.getLe();
		// The buffer holds the data of every response plus the two final status word bytes. For
		// example, data of 16 and 4 bytes gives a 22-byte buffer.
		buf = new byte[length + 2];
		offset = 0;

		Iterator e = list.iterator();
		while (e.hasNext()) {
			answer = (ResponseAPDU) e.next();
			for (int i = 0; i < answer.getLe(); i++) {
				buf[offset++] = (byte) answer.getData(i);
			}
		}
		buf[offset++] = (byte) (sw >> 8);
		buf[offset++] = (byte) sw;

		return checkExceptionStatus(new ResponseAPDU(buf));
	}

	/**
	 * Replaced by the card proxy arguments in setCardProxyArguments.
	 */
	private byte GET_RESPONSE_CLA_BYTE = 0x0;

	private CommandAPDU getGetResponseAPDU(byte original_cla, int sw) {
		// The CLA takes its high nibble from GET_RESPONSE_CLA_BYTE and its low nibble and 0x40
		// channel-class bit from the original command. For example, 0x80 with CLA 0x01 and sw
		// 0x6110 gives 81 C0 00 00 10.
		return new CommandAPDU(new byte[] {
				(byte) ((GET_RESPONSE_CLA_BYTE & 0xF0)
						| (original_cla & 0x4F)), (byte) 0xC0, 0, 0,
				(byte) sw });
	}

	/**
	 * Deletes the specified applets in an uninstall procedure and checks that the return code is
	 * equal to the specified shouldRemove parameter.
	 * If the result does not match shouldRemove, the script fails.
	 */
	public boolean deleteApplets(String[] names, boolean shouldRemove)
			throws CardProxyException {
		// All names are resolved before anything is sent. An unknown or ambiguous name throws
		// IllegalArgumentException and no deletion happens.
		AppletProperties[] applets = new AppletProperties[names.length];

		for (int i = 0; i < names.length; i++)
			applets[i] = findApplet(names[i]);

		return deleteApplets(applets, shouldRemove);
	}

	/**
	 * Deletes the package with the specified package's name in an uninstall process and checks that the return code is
	 * equal to the specified shouldRemove parameter.
	 * If the result does not match shouldRemove, the script fails.
	 */
	public boolean deletePackage(String name, boolean shouldRemove)
			throws CardProxyException {
		return deletePackage(findPackageName(name), shouldRemove);
	}

	/**
	 * Deletes the package with the specified package's name and it's
	 * containing applet instances in an uninstall process and checks that the return code is
	 * equal to the specified shouldRemove parameter.
	 * If the result does not match shouldRemove, the script fails.
	 */
	public boolean deletePackageAndInstances(String name, boolean shouldRemove)
			throws CardProxyException {
		return deletePackageAndInstances(findPackageName(name), shouldRemove);
	}

	/**
	 * Selects the applet with the specified applet's name.
	 * This name has to be defined as a class name i.e. com.sun.javacard.appletA.Main
	 * The script fails if the expected response was not received.
	 * The method also records messages to the log output
	 */
	public void select(String name, short expected) throws CardProxyException {
		select(findApplet(name), expected);
	}

	/**
	 * Selects the applet with the specified applet's name, expecting
	 * the status word 0x9B00.
	 * If the expected status word is not returned from the Card, the method
	 * causes script's failure with a corresponding message.
	 * Records the results into the log output.
	 * @param name the name of an applet to be selected. should be in class name form i.e.
	 * com.sun.javacard.appletA.Main
	 * @throws CardProxyException if an error occurs
	 * while interacting with the card
	 */
	public void select(String name) throws CardProxyException {
		log(I18n.getString("try.select.applet", name));
		// With no expected status word given, 0x9B00 is expected.
		select(findApplet(name), (short) 0x9B00);
	}

	/**
	 * Deletes the specified applets in an uninstall procedure and checks that the return code is
	 * equal to the specified shouldRemove parameter.
	 * If the result does not match shouldRemove, the script fails.
	 */
	private boolean deleteApplets(AppletProperties[] applets,
			boolean shouldRemove) throws CardProxyException {
		log(I18n.getString("start.delete.applet", createAppletList(applets),
				shouldRemove ? Boolean.TRUE : Boolean.FALSE));

		boolean status = cardService.deleteAppletInstances(applets);
		if (shouldRemove) {
			// A rejected deletion fails the script only when the policy is APPLETS or higher. An
			// unexpected successful deletion always fails it.
			if (status == false && DELETE_POLICY >= APPLETS) {
				throw new ScriptFailException(I18n
						.getString("applet.deletion.incorrect.rejected"));
			}
		} else {
			if (status == true)
				throw new ScriptFailException(I18n
						.getString("applet.incorrectly.deleted"));
		}
		return status;
	}

	/**
	 * Deletes the package with the specified package's AID in an uninstall process and checks that the return code is
	 * equal to the specified shouldRemove parameter.
	 * If the result does not match shouldRemove, the script fails.
	 */
	private boolean deletePackage(AppletID packageAID, boolean shouldRemove)
			throws CardProxyException {

		log(I18n.getString("start.delete.package", packageAID,
				shouldRemove ? Boolean.TRUE : Boolean.FALSE));

		boolean status = cardService.deletePackage(packageAID,
				getPackageName(packageAID));
		if (shouldRemove) {
			// Rejection fails the script only when the policy is PACKAGES or ALL.
			if (status == false && DELETE_POLICY >= PACKAGES)
				throw new ScriptFailException(I18n
						.getString("package.deletion.incorrectly.rejected"));
		} else {
			if (status == true)
				throw new ScriptFailException(I18n
						.getString("package.incorrectly.deleted"));
		}
		return status;
	}

	/*
	 * Retrieves the package name with the specified package's AID.
	 *
	 * Returns the first occurrence of the configured packages with the specified
	 * AID, and an exception will be thrown if package is not found.
	 */
	protected String getPackageName(AppletID aid) {
		// The first configured package with an equal AID wins.
		for (Enumeration e = configFile.getPackages(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (aid.equals(configFile.getPackageAID(name)))
				return name;
		}
		throw new IllegalArgumentException(I18n.getString(
				"package.does.not.exist", aid));
	}

	/**
	 * Deletes the package with the specified package's AID and it's
	 * containing applet instances in an uninstall process and checks that the return code is
	 * equal to the specified shouldRemove parameter.
	 * If the result does not match shouldRemove, the script fails.
	 */
	private boolean deletePackageAndInstances(AppletID packageAID,
			boolean shouldRemove) throws CardProxyException {
		log(I18n.getString("start.delete.package_and_instances", packageAID,
				shouldRemove ? Boolean.TRUE : Boolean.FALSE));

		boolean status = cardService.deletePackageAndInstances(packageAID,
				getPackageName(packageAID));
		if (shouldRemove) {
			// Same policy threshold as plain package deletion.
			if (status == false && DELETE_POLICY >= PACKAGES)
				throw new ScriptFailException(I18n
						.getString("package.ins.deletion.incorrectly.rejected"));
		} else {
			if (status == true)
				throw new ScriptFailException(I18n
						.getString("package.ins.incorrectly.deleted"));
		}

		return status;
	}

	/**
	 * Sends a select command for the specified applet to the card
	 * and checks the response value.
	 */
	private void select(AppletProperties applet, short expected)
			throws CardProxyException {
		log(I18n.getString("start.select.applet", applet.getClassName(),
				Integer.toHexString(expected)));
		
		// SELECT by name, with CLA 00, INS A4, P1 04 and P2 00. The applet AID is the data.
		sendAPDU(new CommandAPDU((byte) 0x00, (byte) 0xa4, (byte) 0x04,
				(byte) 0x00, applet.getAID().getBytes(), DEFAULT_LE), expected);
	}

	/**
	 * Default lookup over the configured applets, keyed and named by class name. Subclasses change
	 * the source of names and the returned object.
	 */
	private class NameSet {
		protected void check() throws IllegalArgumentException {
			// Lookups need the config file, so setConfigFileReader must have been called first.
			if (configFile == null)
				throw new IllegalArgumentException(I18n
						.getString("can.not.resolve.object.config.undefined"));
		}

		public Enumeration keyObjects() {
			return configFile.getAppletVector().elements();
		}

		public String getName(Object applet) {
			return ((AppletProperties) applet).getClassName();
		}

		public Object getObject(Object key) {
			return key;
		}
	}

	/**
	 * @exception IllegalArgumentException in cases:
	 * - applet with the specified name does not exist
	 * - more than one applet exist with the given name suffix
	 */
	public AppletProperties findApplet(String name) throws CardProxyException {
		NameSet set = new NameSet();
		set.check();
		return (AppletProperties) findObject(name, set);
	}

	/**
	 * @exception IllegalArgumentException in cases:
	 * - package name with the specified name does not exist
	 * - more than one package name exist with the given name suffix
	 */
	public AppletID findPackageName(String name) throws CardProxyException {
		NameSet set = new NameSet() {
			public Enumeration keyObjects() {
				return configFile.getPackages();
			}

			public String getName(Object applet) {
				return (String) applet;
			}

			public Object getObject(Object key) {
				return configFile.getPackageAID((String) key);
			}
		};
		set.check();
		return (AppletID) findObject(name, set);
	}

	private Object findObject(String name, NameSet set)
			throws IllegalArgumentException {
		Object key = null;
		String suffix;
		// Find the object's key by the name - either the full name i.e
		// com.sun.javacard.javacardx.Main or the suffix:Main
		// In case of the non-unique suffix, throw an exception.
		suffix = name.startsWith(".") ? name : "." + name;
		boolean isAmbiguous = false;
		for (Enumeration e = set.keyObjects(); e.hasMoreElements();) {
			Object current = e.nextElement();
			String objectName = set.getName(current);
			// Full name has the priority over the suffix
			if (name.equals(objectName))
				return set.getObject(current);
			if (objectName.endsWith(suffix)) {
				if (key != null) //we have a non-unique suffix
					isAmbiguous = true; //record that we have a non-unique suffix.
				else
					key = current; //save the object as a candidate.
			}
		}
		// Ambiguity is reported only after the whole scan, so a later exact match can still win.
		if (isAmbiguous)
			throw new IllegalArgumentException(I18n
					.getString("more.object.exist.with.given.suffix"));
		if (key == null)
			throw new IllegalArgumentException(I18n
					.getString("can.not.resolve.object.by.name"));
		
		Object result = set.getObject(key);
		return result;
	}

	public static int makeInt(byte high, byte low) {
		// Masking the low byte stops its sign from spreading. For example, makeInt((byte)0x9B,
		// (byte)0x80) gives 0x9B80 and not 0xFFFFFF80.
		return (high << 8) & 0xFF00 | ((int) low) & 0x00FF;
	}

	protected void log(Object o) {
		// A null out stream disables logging without an error.
		if (out != null)
			out.println(I18n.getString("stdscript.script.log", getName(), o));
	}

	/**
	 * Writes to the log as well as to the reference stream. Only the reference stream gets the
	 * bare object text.
	 */
	protected void ref(Object o) {
		log(o);
		if (ref != null)
			ref.println(o);
	}

	/**
	 * It sets the names of the test cases to be excluded when running the test suite.
	 * @param entries is an array of test cases to be excluded.
	 */
	public void setExcludeEntries(String[] entries) {
		String name = getName();
		for (int i = 0; i < entries.length; i++) {
			// Entries accumulate across calls and are never removed, except by clearing.
			excluded_testcases.put(entries[i], "OK");
			// When the script's own name is listed, the whole script is excluded. Per-case
			// exclusions are then irrelevant, so they are cleared and the remaining entries are
			// skipped.
			if (name.equals(entries[i])) {
				isExcluded = true;
				excluded_testcases.clear();
				return;
			}
		}
	}

	/**
	 * Returns <code>true</code> if the test case is not excluded.
	 */
	public boolean checkTestCase(String name) {
		// A null test case name is never excluded.
		return (name == null) || (excluded_testcases.get(name) == null);
	}

	private String name;

	/**
	 * Returns the name of the cjck script which is the name of the
	 * class by default.
	 */
	public String getName() {
		if (name == null) {
			name = getClass().getName();
			int pos = name.lastIndexOf(".");
			// The name is the part after the last dot and is cached on first use. For a nested
			// class it keeps the "$", as in "Outer$Inner".
			name = (pos > 0) ? name.substring(pos + 1) : name;
		}
		return name;
	}

	/**
	 * Processes the arguments of the script.
	 * @param args is an array of script's arguments. It defines command name
	 * and its value i.e. -DeletePolicy packages. Valid commands and values are inlined below.
	 */
	public void setArguments(String[] args) {
		for (int i = 0; i < args.length; i++) {
			// A trailing -DeletePolicy with no value, or an unknown value, leaves the policy
			// unchanged. A later occurrence overrides an earlier one.
			if (args[i].equals("-DeletePolicy") && (i + 1) < args.length) {
				if (args[i + 1].equals("packages"))
					DELETE_POLICY = PACKAGES;
				else if (args[i + 1].equals("applets"))
					DELETE_POLICY = APPLETS;
				else if (args[i + 1].equals("all"))
					DELETE_POLICY = ALL;
				else if (args[i + 1].equals("nothing"))
					DELETE_POLICY = NOTHING;
			} //endif
		} // endfor
	}

	/**
	 * Installs the CAP file with the specified capFileName loading from the CAP file directory.
	 * @param capFileName is a name of the CAP file to be installed.
	 * @param applets is an array of the names of the applets to be created at install time.
	 * @throws IllegalArgumentException in the cases:
	 * - could not found an applet with such a name
	 * @throws ScriptFailException if the install process failed for some other reason
	 * @throws CardProxyException if an error occurs while interacting
	 * with the card
	 */
	public void installCapFile(String capFileName, String[] applets)
			throws CardProxyException {
		// args must already be set by setCardProxyArguments, or this throws.
		installCapFileInt(args.getCapFileDir(),capFileName,findAppletProperties(applets));
	}

	/**
	 * Installs the CAP file with the specified capFileName loading from the CAP file directory,
	 * using the applets configured for this CAP file.
	 * @param capFileName is a name of the CAP file to be installed.
	 * @throws ScriptFailException if the install process failed
	 * @throws CardProxyException if an error occurs while interacting
	 * with the card
	 */
	public void installCapFile(String capFileName) throws CardProxyException {
		installCapFileInt(args.getCapFileDir(), capFileName, configFile.getPropertiesByCapFile(capFileName));
	}
	
	/**
	 * Installs the CAP file with the specified fileName loading from the 
	 * reference CAP file directory.
	 * @param fileName is a name of the CAP file to be installed.
	 * @param applets is an array of the names of the applets to be created at install time.
	 * @throws IllegalArgumentException in the cases:
	 * - could not found an applet with such a name
	 * @throws ScriptFailException if the install process failed for some other reason
	 * @throws CardProxyException if an error occurs while interacting
	 * with the card
	 */
	
	public void installRefCapFile(String fileName,String []applets) throws CardProxyException {
		installCapFileInt(args.getRefCapFileDir(),fileName,findAppletProperties(applets));
	}
	
	/**
	 * Installs the CAP file with the specified fileName loading from the 
	 * reference CAP file directory, using the applets configured for this CAP file.
	 * @param fileName is a name of the CAP file to be installed.
	 * @throws ScriptFailException if the install process failed
	 * @throws CardProxyException if an error occurs while interacting
	 * with the card
	 */
	public void installRefCapFile(String fileName) throws CardProxyException {
		installCapFileInt(args.getRefCapFileDir(), fileName, configFile.getPropertiesByCapFile(fileName));
	}
	
	private AppletProperties[] findAppletProperties(String[] applets) throws CardProxyException {
		// Names are resolved one by one, so the first unresolvable name throws before any install
		// starts.
		AppletProperties[] retVal = new AppletProperties[applets.length];
		for (int i = 0; i < retVal.length; i++)
			retVal[i] = findApplet(applets[i]);
		return retVal;
	}
	
	/**
	 * Installs the CAP file with the specified capFileName from the given directory.
	 * If the CAP file cannot be found or the installation fails,
	 * the method records a message to the log output and fails the script.
	 */
	private void installCapFileInt(String dir, String capFileName, AppletProperties[] applets) throws CardProxyException {
		getConfigFileReader();
		String name = Utils.getCanonicalName(dir, capFileName);
		log(I18n.getString("start.installing.capfile.name", name));

		String info = Utils.fileInfo(name);
		// A null file info is treated as a missing CAP file, and nothing is sent to the card.
		if (info == null)
			throw new ScriptFailException(I18n.getString(
					"can.not.find.capfile.name", name));

		boolean s = cardService.installCAPFile(applets,name, args.getOutputDir());
		if(s == false)
			throw new ScriptFailException(I18n.getString("installcapfile.failed",name));	
	}

	/**
	 * Sets the card proxy arguments.
	 *
	 * @param cardproxyArguments arguments to set the card proxy.
	 */
	public void setCardProxyArguments(
			CardProxyArguments cardproxyArguments) {
		this.args = cardproxyArguments;
		// Also sets the CLA high nibble used for every GET RESPONSE.
		this.GET_RESPONSE_CLA_BYTE = cardproxyArguments.getGET_RESPONSE_CLA_BYTE();
	}

	private static String createAppletList(AppletProperties [] list){
		//the array is null!
		if(list == null)
			return "null";

		StringBuffer retVal = new StringBuffer("[");
		// Each name is followed by ", ", so two applets print as "[a.Main, b.Main, ]" and an empty
		// array prints as "[]".
		for(int i = 0; i < list.length; i++){
			retVal.append(list[i].getClassName());
			retVal.append(", ");
		}
		retVal.append("]");
		return retVal.toString();
	}
}

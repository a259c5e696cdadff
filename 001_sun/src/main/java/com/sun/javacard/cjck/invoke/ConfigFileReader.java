package com.sun.javacard.cjck.invoke;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parses a config file. Each non-blank line not starting with "//" is either "package <name> <aid>
 * [version [more]]" or "<qualified.AppletClass> <aid> [version [more]]". Packages are kept by name
 * in first-seen order, and applets in file order.
 */
public class ConfigFileReader
{

    static String BUILD_VERSION = "Version: %Z%";
    static String BUILD_DATE = "%E%";

    /**
     * These are static, so each new reader replaces the writers used by every instance and by
     * log().
     */
    private static PrintWriter stdOut;
    private static PrintWriter stdErr;

    private static final int MAX_APPS = 100;

    private static final String EOL =
        System.getProperty("line.separator", "\n");

    /**
     * Clears the high nibble of an applet AID's last byte to derive a package AID. For example, a
     * last byte of 0x15 becomes 0x05.
     */
    static byte PACKAGE_AID_LAST_BYTE_MASK = (byte)0x0f;

    /**
     * Name of the "config" file being processed.
     */
    String configFile;

    /**
     * Vector of AppletProperties objects, one per applet in the config file.
     */
    private Vector appVec = new Vector();

    /** List of packages, ordering by occurrence in config file */
    private Vector packageOrder;

    /**
     * Packages.  A table of package Info objects indexed by the package name.
     * When a package is declared again, make sure that its ID and version
     * match the ones already recorded.
     */
    private Hashtable packages;

    static String config_id;

    public ConfigFileReader(PrintWriter out, PrintWriter err) {
      packages = new Hashtable();
      packageOrder = new Vector();
      stdOut = (out == null) ? new PrintWriter(System.out, true) : out;
      stdErr = (err == null) ? new PrintWriter(System.err, true) : err;
    }

    /**
     * Reads the config file and adds AppletProperties objects to this
     * ConfigFileReader object. The ConfigFileReader object will contain
     * AppletProperties objects associated with all applets in the config file.
     *
     * @param file the config file to read.
     */
    public void read(String file)
        throws IOException
    {
        config_id = I18n.getString("config.id");
        log(I18n.getString("config.verion", config_id, BUILD_VERSION, BUILD_DATE));

        // This is the name of the ".config" file.
        configFile = file;

        BufferedReader in =
            new BufferedReader(new FileReader(file));

        try {
            String line;

            while ((line = in.readLine()) != null) {
                //remove the tabs and spaces
                line = line.trim().replace('\t', ' ');

                // Only lines whose trimmed text starts with "//" are comments. Any other extra
                // tokens are read as version and export-map data.
                if (line.startsWith("//")) {
                    // Skip over comment lines in the file.
                    continue;
                }
                if (line.length() == 0) {
                    // Skip over empty (blank) lines.
                    continue;
                }
                StringTokenizer tokens = new StringTokenizer(line, " ");
                // Every data line needs at least a name and an AID.
                if (tokens.countTokens() < 2) {
                    throw new RuntimeException(
                        I18n.getString("missing.aid", line));
                }
                String fullname = tokens.nextToken();
                if(fullname.equals("package"))
                {
                    parsePackage(tokens);
                }
                else
                {
                    // The applet name must contain a dot. The package is everything before the
                    // last dot, so "a.b.Foo" gives "a.b".
                    String packageName =
                        fullname.substring(0,fullname.lastIndexOf("."));
                    // Otherwise we have a line that should represent an applet,
                    // and still have to parse data in the rest of the line.
                    String aidString = tokens.nextToken();
                    // AIDs of more than 26 bytes are rejected by convertHexToBytes.
                    byte[] aidBytes = convertHexToBytes(aidString, 26);
                    AppletID packageAID = getPackageAID(packageName);

                    // A package line, or an earlier applet of the same package, fixes the package
                    // AID. Only the first applet of an undeclared package derives it.
                    if (packageAID == null)
                    {
                        // Derive the package AID from the applet AID.
                        byte[] packageBytes = new byte[aidBytes.length];
                        System.arraycopy(aidBytes, 0, packageBytes, 0,
                                         aidBytes.length);
                        packageBytes[packageBytes.length - 1] &=
                            PACKAGE_AID_LAST_BYTE_MASK;
                        packageAID = new AppletID(packageBytes);
                    }

                    AppletID aid = new AppletID(aidBytes);

                    AppletProperties appProperties =
                        new AppletProperties(packageName,
                                             packageAID,
                                             fullname);
                    // The version token and export-map flag follow the AID, and the flag is true
                    // when anything remains after the version. The package must be registered
                    // before addApplet, which looks it up without a null check.
                    appProperties.setAID(aid);

                    // Register package info for old style config lines
                    addPackage(packageName, packageAID,
                            tokens.hasMoreTokens() ? tokens.nextToken() : null, tokens.hasMoreTokens());

                    // Keep track of the applet properties.
                    addApplet(packageName, packageAID, appProperties);
                }
            }
        } finally {
            try {
                // Close errors are ignored so that they cannot replace an exception thrown while
                // parsing.
                if (in != null) in.close();
            } catch (IOException e) { /* ignore this */}
        }
    }

    /**
     * Handles the tokens after the "package" keyword. A line with a name but no AID makes
     * nextElement throw.
     */
    private void parsePackage(Enumeration e)
    {
        String name = (String)e.nextElement();
        byte[] aidBytes = convertHexToBytes((String)e.nextElement(), 26);
        String version = e.hasMoreElements()?(String)e.nextElement():null;
        addPackage(name,new AppletID(aidBytes),version,e.hasMoreElements());

    }


    /**
     * The first declaration wins and fixes the order returned by getPackages. A later declaration
     * must repeat the same AID, and the same version if it gives one. Its export-map flag is
     * ignored.
     */
    private void addPackage(String name, AppletID aid, String version, boolean exportMap)
    {
        Info last = (Info)packages.get(name);
        if(last == null)
        {
            packages.put(name,new Info(name,aid,version, exportMap));

            packageOrder.addElement(name);
        }
        else if(!aid.equals(last.getPackageAID()) || ((version != null) && !version.equals(last.getVersion())))
        {

            throw new IllegalArgumentException(I18n.getString("package.aid.not.equal"));
        }
    }

    /**
     * name must already be registered by addPackage, since last is used without a null check.
     */
    private void addApplet(String name, AppletID aid, AppletProperties ap)
    {
        Info last = (Info)packages.get(name);
        last.addApplet(ap);
        appVec.addElement(ap);

    }

    /**
     * Package names are returned in order of their first occurrence in the file.
     */
    public Enumeration getPackages()
    {
        return packageOrder.elements();
    }


    public AppletID getPackageAID(String name)
    {
        Info data = (Info)packages.get(name);
        return data == null ? null : data.getPackageAID();
    }

    /**
     * name must be a registered package; unlike the other lookups there is no null fallback here.
     */
    public boolean isExportMap(String name)
    {
        Info data = (Info)packages.get(name);
        return data.isExportMap();
    }

    public String getPackageVersion(String name)
    {
        Info data = (Info)packages.get(name);
        return data == null ? null : data.getVersion();
    }

    public AppletProperties[] getApplets(String name)
    {
        Info data = (Info)packages.get(name);
        return data==null ? null : data.getApplets();
    }


    /**
     * Maps a CAP file path to one package by comparing its base name, without ".cap", with each
     * package name whose dots are turned into path separators. Zero or several matches throw.
     */
    public AppletProperties[]
        getPropertiesByCapFile(String name)
        throws IllegalArgumentException
    {

        String shortName = name;
        if(shortName.endsWith(".cap"))
        {
            shortName = shortName.substring(0, shortName.lastIndexOf(".cap"));
        }
        shortName = ArgumentParser.getBasename(shortName);

        Vector h = new Vector();
        Enumeration e = getPackages();
        while(e.hasMoreElements())
        {
            String next = (String)e.nextElement();
            String s = next.replace('.',File.separatorChar);
            s = ArgumentParser.getBasename(s);
            if(shortName.equals(s))
            {
                h.addElement(next);
            }
        }

        if(h.size() == 0)
        {
            throw new IllegalArgumentException(I18n.getString("package.not.found", name));
        }
        if(h.size() != 1)
        {
            throw new IllegalArgumentException(I18n.getString("more.packages.found", name));
        }

        return getApplets((String)h.elementAt(0));

    }



    /**
     * Returns the AppletProperties objects of all applets read from the
     * config file.
     *
     * @return an array of AppletProperties objects.
     */
    public AppletProperties[] getAppletPropertiesArray()
    {
        // Returns a new array, so changing it does not change this reader.
        return (AppletProperties [])appVec.toArray
            (new AppletProperties[appVec.size()]);
    }

    /** Returns vectors of applets */
    public Vector getAppletVector()
    {
        // Returns the live vector, so callers' changes alter this reader's applet list.
        return appVec;
    }

    public Enumeration elements()
    {
        return appVec.elements();
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Applet Class\tAppletID\tParms");
        sb.append(EOL);
        // Entries are numbered from 1.
        int handle = 1;
        Enumeration e = appVec.elements();
        while (e.hasMoreElements())
        {
            AppletProperties appObj = (AppletProperties)e.nextElement();
            sb.append(handle++);
            sb.append(". ");
            sb.append(appObj);
            sb.append(EOL);
        }
        return sb.toString();
    }

    /**
     * Returns a byte array of hex data converted from a hex string with
     * optional 0x delimiters between each byte.
     *
     * @param hexString String containing ASCII HEX data delimited by 0x
     *
     * @param maxLength maximum number of bytes to convert to byte array
     *
     * @return array of bytes from String of Hex data
     *
     * @throws IllegalArgumentException if invalid number of hex digits
     *                                  are specified or invalid character
     *                                  is found in the String
     */
    private static byte[] convertHexToBytes(String hexString, int maxLength)
        throws IllegalArgumentException
    {
        // For example, "0xA0:0x00:0x01", "A0,0,1" and "A00001" all give {0xA0, 0x00, 0x01}, and
        // "ABC" gives {0xAB, 0x0C}.
        byte[] bArray = new byte[maxLength];
        int buffIndex = 0;      //index of the byte being filled
        int digitNumber = 0;    //which digit of a byte are we

        //remove the trailing and leading tabs and spaces
        hexString = hexString.trim();

        log(I18n.getString("convert.hexstring", config_id, hexString));

        //Justify the string if required
        if (hexString.startsWith("0x"))
            hexString = hexString.substring(2);

        //prepare for going through the string
        char[] aChars = hexString.toCharArray();
        for (int i=0 ; i<aChars.length; i++) {
            boolean isColon = aChars[i] == ':';
            // A ":0x" separator is skipped whole and ends the byte before it, so "A:0xB" gives
            // {0x0A, 0x0B}.
            if (isColon && i + 2 < aChars.length
                    && aChars[i + 1] == '0' && aChars[i + 2] == 'x') {
                i += 2;
                if (digitNumber > 0) digitNumber = 2;
            } else {
                // A comma or two collected digits start the next byte.
                boolean isComma = aChars[i] == ',';
                if (isComma || digitNumber == 2) {
                    // Byte slots run from 0 to maxLength-1, and stepping past the last one fails,
                    // so at most maxLength bytes come back.
                    if (++buffIndex == bArray.length)
                        throw new IllegalArgumentException
                            (I18n.getString("invalid.hexstring", hexString));
                    else
                        bArray[buffIndex] = 0x00;

                    digitNumber = 0;
                    if (isComma) continue;
                }
                int theDigit = Character.digit(aChars[i], 16);

                if (theDigit == -1) {
                    //not a valid hex string
                    throw new IllegalArgumentException
                        (I18n.getString("invalid.hexstring", hexString));
                }
                // Shifts the earlier digit into the high nibble, so 'A' then '5' gives 0xA5.
                bArray[buffIndex] =
                    (byte)((bArray[buffIndex] << 4) + theDigit);

                digitNumber++;
            }
        }
        //shrink the array to its right size

        byte[] returnArray = new byte[buffIndex + 1];

        // buffIndex is the last slot filled, so the result holds buffIndex + 1 bytes.
        System.arraycopy(bArray, 0,
                         returnArray, 0,
                         returnArray.length);

        return returnArray;
    }


    /*
     * Use this method to test and validate changes to this class.
     *
     * Call this method with various arguments to parse various
     * "config" file formats.  Then verify that the values were correctly
     * parsed and then analyze the results by hand (i.e., verify that
     * the resulting data looks correct).
     */
    public static void main(String[] args)
    {
        stdOut = new PrintWriter(System.out, true);
        stdErr = new PrintWriter(System.err, true);

        if (args.length == 0) {
            stdErr.println(I18n.getString("no.args.supply"));
            System.exit(1);
        }

        String m_configFileName = "";
        for (int i = 0; i < args.length; i++) {
            // The argument after "-f" is taken as the config file name.
            if (args[i].equals("-f")) {
                m_configFileName = args[++i];
            }
            else if (args[i].equals("-verbose") ||
                     args[i].equals("-v")) {
                int verbose = 1;
            }
        }

        config_id = I18n.getString("config.id");
        log(I18n.getString("config.filename", config_id, m_configFileName));

        ConfigFileReader cfr = null;
        try {
            cfr = new ConfigFileReader(null, null);
            cfr.read(m_configFileName);
        }
        catch(Exception e) {
            log(I18n.getString("configfilereader.exception", config_id, e));
            System.exit(1);
        }

        AppletProperties[] apa = cfr.getAppletPropertiesArray();
        for (int i = 0; i < apa.length; i++) {
            log(I18n.getString("applet.properties",
                               new Object[] { config_id,
                                              new Integer(i),
                                              apa[i].toString(),
                                              apa[i].getPackageName(),
                                              apa[i].getPackageAID() }));
        }
    }


    static void log(String msg) {
        stdOut.println(msg);
    }

    /**
     * Per-package record. As an inner class, each instance belongs to a ConfigFileReader.
     */
    public class Info
    {
        private String name;
        private AppletID packageID;
        private String version;
        private boolean exportMap;
        private Vector applets;

        public Info(String name,AppletID packageID, String version, boolean exportMap)
        {
            this.applets = new Vector();
            this.name = name;
            this.packageID = packageID;
            // Interned so equal versions share one String. Comparisons in addPackage still use
            // equals.
            this.version = (version == null) ? null : version.intern();
            this.exportMap = exportMap;
        }

        public AppletID getPackageAID()
        {
            return packageID;
        }

        public String getName()
        {
            return name;
        }

        public void addApplet(AppletProperties applet)
        {
            applets.addElement(applet);
        }

        public AppletProperties[] getApplets()
        {
            AppletProperties[] retVal = new AppletProperties[applets.size()];
            return (AppletProperties[])applets.toArray(retVal);
        }

        public String getVersion()
        {
            return version;
        }

        public boolean isExportMap()
        {
            return exportMap;
        }

    }
}

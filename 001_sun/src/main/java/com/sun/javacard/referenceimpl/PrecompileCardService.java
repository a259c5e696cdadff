package com.sun.javacard.referenceimpl;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.FrameworkException;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * This class overrides the CJCRECardService class in order to additionally 
 * implement the export files copying to one directory.
 */

public class PrecompileCardService extends CJCRECardService {

    private Vector packages = new Vector();
    private String export_destination;

    public PrecompileCardService() {
    }

    public PrecompileCardService(int index) throws IOException {
        super(index);
    }

    /**
     * This method cleans the associative array with packages names and
     * meaningfull information like output converter directory name.
     */
    public void startTest(String workingDir, int numberOfExecutions) throws FrameworkException {
        // Cleared before the superclass starts the test, so each test records only the packages it
        // converts itself.
        packages.clear();

        super.startTest(workingDir,numberOfExecutions);
    }

    /**
     * This method is overriden to gather in associative array the information
     * about package and its converter directory name. This information is later
     * used in order to copy all export files to the one place.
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
                               throws FrameworkException {

        // Recorded before conversion, so a package whose conversion throws is still in the list.
        // Index 0 holds the converter output directory, index 1 the package name.
        packages.addElement(new String[] { outputDir, packageName });

        return super.convertPackage(packageName,packageAid,majorVersion,minorVersion,classRootDir,
                                    exportRootDir,isExportMap,outputDir,apa);
    }

    /**
     * This method is overriden to copy export files from several converter 
     * directories to one final location specified via the export_destination 
     * service property.
     */
    public void stopTest() throws FrameworkException {
        // The superclass finishes first, then the export files are moved out of the per-package
        // converter directories.
        super.stopTest();

        // Do not perform copying if there is only one package.
        if (packages.size() <= 1) {
            return;
        }

        // Read from the service properties on each call. The stopTest local, not the field, is
        // used below.
        String export_destination = (String)serviceProperties.get("export_destination");
        for (int i = 0; i < packages.size(); i++) {
            String[] data = (String[])(String[])packages.elementAt(i);
            
            log.log(I18n.getString("procompile.copy.export.file", data[1],data[0],export_destination) , 2);
            

            // Relative path of the export file, used both under the converter directory and under
            // the destination.
            String suffix = getExportFileLocation(data[1]);
            File dir = new File(getExportDir(export_destination,data[1]));
            File old = new File(data[0] + File.separator + suffix);
            File file = new File(export_destination + File.separator 
                    + suffix);
            
            // An export file already at the destination is skipped; packages later in the list are
            // still moved.
            if (file.isFile()) {
                continue;
            }
            // mkdirs returns false when it creates nothing, including when the directory already
            // exists; an existing directory is accepted.
            if (!dir.mkdirs() && !dir.isDirectory()) {
                throw new FrameworkException(I18n.getString("can.not.create.dir.for.package", data[1], dir));
            }
            // renameTo moves the file rather than copying it, so it leaves the converter
            // directory. It returns false instead of throwing on failure.
            if (old.renameTo(file) == false) {
                throw new FrameworkException(I18n.getString(
                            "can.not.move.export.file.for.package", 
                            data[1], old, 
                            getExportDestination(export_destination, suffix)));
            }
            
        }

    }
    
    /**
     * Returns the export destination path by combining the export path and 
     * suffix
     * @param exportPath
     * @param suffix
     * @return Returns the export destination path by combining the export path 
     * and suffix   
     */
    public String getExportDestination(String exportPath, String suffix){
        // Plain concatenation. "/out" and "a/b/javacard/b.exp" give "/out/a/b/javacard/b.exp" with
        // '/' as separator.
        return exportPath + File.separator + suffix;
    }
    
    /**
     * Returns the proper location of export file. Example: for passed parameter
     * 'java.lang.test' it will return 'java/lang/test/javacard/test.exp'
     * 
     * @param packageName
     * @return Returns the proper location of export file. Example: for passed 
     * parameter 'java.lang.test' it will return 'java/lang/test/javacard/test.exp'
     */
    public static String getExportFileLocation(String packageName){
        // With no dot, pos is -1 and the whole name is the last entry. "foo" gives
        // "foo/javacard/foo.exp".
        int pos = packageName.lastIndexOf(".");
        String last_entry = packageName.substring(pos + 1);
        String start_entry = pos < 0 ? "" : packageName.substring(0,pos);
        return packageName.replace('.',File.separatorChar)
            + File.separator + "javacard" + File.separator + last_entry + ".exp";
    }

    /**
     * Returns the export dir for passed prefix and package name. Example: for 
     * passed parameters: prefix = '/path/MicrosystemPlatform/creferenceImpl' 
     * and packagename = java.lang.test' it will return 
     * '/path/MicrosystemPlatform/creferenceImpl/java/lang/test/javacard'
     * @param prefix
     * @param packageName
     * @return Returns the export dir for passed prefix and package name. 
     * Example: for passed parameters: prefix = 
     * '/path/MicrosystemPlatform/creferenceImpl' and packagename = 
     * java.lang.test' it will return 
     * '/path/MicrosystemPlatform/creferenceImpl/java/lang/test/javacard'
     */
    public static String getExportDir(String prefix, String packageName){
        int pos = packageName.lastIndexOf(".");
        String start_entry = pos < 0 ? "" : packageName.substring(0,pos);
        // Same directory layout as getExportFileLocation without the file name. Prefix "/p" and
        // "a.b" give "/p/a/b/javacard".
        return prefix + File.separator 
            + packageName.replace('.',File.separatorChar)
            + File.separator + "javacard";
    }
}

/*
 * Records the state of the current user's JVM performance-data directory: its path, the temp
 * directory, a status and how many entries it holds. `refresh` fills these from the file system.
 * `writeXml` stores them as four attributes, and the `Element` constructor reads the same
 * attribute names back.
 */
package com.zendeno.cli;

import com.zendeno.common.Platform;

import java.io.File;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

import sun.jvmstat.perfdata.monitor.protocol.local.PerfDataFile;

public class PerfDataInfo {
    public static final String DIR_ATTR = "perfDataDir";
    public static final String TEMP_DIR_ATTR = "perfDataTempDir";
    public static final String STATUS_ATTR = "perfDataStatus";
    public static final String FILE_COUNT_ATTR = "perfDataFileCount";

    private String dir, tempDir;
    private int fileCount;
    private PerfDataStatus status = PerfDataStatus.UNKNOWN;

    public PerfDataInfo() {
    }

    public PerfDataInfo(Element node) throws XMLStreamException {
        dir = node.getAttribute(DIR_ATTR);
        tempDir = node.getAttribute(TEMP_DIR_ATTR);
        status = PerfDataStatus.fromString(node.getAttribute(STATUS_ATTR));
        try {
            // A missing attribute reads as "" (DOM `getAttribute`), which fails to parse, so the
            // count becomes 0.
            fileCount = Integer.parseInt(node.getAttribute(FILE_COUNT_ATTR));
        } catch (NumberFormatException e) {
            fileCount = 0;
        }
    }

    /**
     * The status starts at OK and is downgraded. A path that is not a directory gives
     * NO_DIRECTORY, or PARENT_NO_DIRECTORY when its parent is not a directory either. A directory
     * whose listing returns null gives NOT_ACCESSIBLE. `fileCount` is updated only when the status
     * is OK, so otherwise it keeps its previous value. Returns `this` so calls can be chained.
     */
    public PerfDataInfo refresh() {
        dir = getHsperfDataPath();
        tempDir = PerfDataFile.getTempDirectory();
        File f = new File(dir);
        status = PerfDataStatus.OK;
        if (!f.isDirectory()) {
            status = PerfDataStatus.NO_DIRECTORY;
            if (f.getParentFile() != null && !f.getParentFile().isDirectory()) {
                status = PerfDataStatus.PARENT_NO_DIRECTORY;
            }
        } else {
            File[] files = f.listFiles();
            if (files == null) {
                status = PerfDataStatus.NOT_ACCESSIBLE;
            } else {
                fileCount = files.length;
            }
        }
        return this;
    }

    public PerfDataStatus getStatus() {
        return status;
    }

    public String getTempDir() {
        return tempDir;
    }

    public String getDir() {
        return dir;
    }

    public int getFileCount() {
        return fileCount;
    }

    /**
     * Writes attributes onto the element the writer is currently in, so a start element must be
     * open before this call.
     */
    public void writeXml(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeAttribute(DIR_ATTR, dir);
        writer.writeAttribute(TEMP_DIR_ATTR, tempDir);
        writer.writeAttribute(STATUS_ATTR, status.toString());
        writer.writeAttribute(FILE_COUNT_ATTR, String.valueOf(fileCount));
    }

    public static String getHsperfDataPath() {
        StringBuilder fullPath = new StringBuilder();
        String tempDir = PerfDataFile.getTempDirectory();
        fullPath.append(tempDir);
        // A separator is added only when the temp directory doesn't already end with one. For
        // example, "/tmp" and "/tmp/" both give "/tmp/hsperfdata_<user>".
        if (tempDir != null && !tempDir.endsWith("/") && !tempDir.endsWith("\\")) {
            fullPath.append(File.separator);
        }
        fullPath.append("hsperfdata_");
        // On Windows the user name comes from USERNAME, elsewhere from USER; without it, from the
        // account this JVM runs as.
        String user = System.getenv(Platform.CURRENT.isWindows() ? "USERNAME" : "USER");
        fullPath.append(user != null && !user.isEmpty() ? user : System.getProperty("user.name"));
        return fullPath.toString();
    }
}

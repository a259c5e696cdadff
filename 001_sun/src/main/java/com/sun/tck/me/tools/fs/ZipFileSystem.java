package com.sun.tck.me.tools.fs;

import com.sun.tck.me.utils.Closables;
import com.sun.tck.me.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Class to unzip and rezip files.
 * Sample usage:
 * <code>
 *   u = new ZipFileSystem(new File("input.zip"), new File("aa.zip"));
 *
 *   InputStream is = u.openToRead("file.txt");
 *   u.openToWrite("aaa.txt");
 *   ...
 *   u.close();
 * </code>
 * Each file is copied in memory if modified. File is re-written on close.
 * Unmodified files are copied as-is
 */
public class ZipFileSystem implements FileSystem {
	private File source, destination;
	/**
	 * openToWrite removes a name from read before adding it here, so each name is in at most one
	 * of the two maps.
	 */
	private LinkedHashMap<String, ByteArrayOutputStream> written = new LinkedHashMap<String, ByteArrayOutputStream>();
	private LinkedHashMap<String, ZipEntry> read = new LinkedHashMap<String, ZipEntry>();
	private Closables manager = new Closables();
	private ZipFile zip;
	private boolean verbose = false;
	/**
	 * Must start with "/", because getAbsPath drops the first character of pwd plus path; switchTo
	 * adds only the trailing slash.
	 */
	private String pwd = "/";

	/** Create file list and temprorary storage */
	public ZipFileSystem(File source, File desctination) throws IOException {
		this.source = source;
		this.destination = desctination;
		// A null source starts an empty archive; read stays empty, so reading a name never written
		// throws FileNotFoundException.
		if (source != null){
			zip = new ZipFile(source);
			Enumeration<? extends ZipEntry> e = zip.entries();
			while (e.hasMoreElements()){
				ZipEntry entry = e.nextElement();
				read.put(entry.getName(), entry);
			}
		}
	}

    /**
     * Checks is supplied string starts with one of prefix strings.
     *
     * @param path path
     * @param prefixes prefixes allowed. If empty, then always true returned
     * @return true if one of prefixes in list
     */
    private static boolean isIn(String path, String[] prefixes){
        if (prefixes == null || prefixes.length == 0){
            return true;
        }

        for (String current : prefixes) {
            if (path.startsWith(current)){
                return true;
            }
        }
        return false;
    }

    /**
     * Copies files from zip allowed by filter into the supplied filesystem.
     * @param zipFile source zip
     * @param fs fs to copy
     * @param prefixes prefixes to filter files.
     * @throws java.io.IOException on read or write error
     */
    public static void unzip(File zipFile, FileSystem fs, String... prefixes) throws IOException {
        // Entries before one containing ".." have already been written to fs when the exception is
        // thrown.
        ZipFile zip = new ZipFile(zipFile);
        try {
        Enumeration<? extends ZipEntry> e = zip.entries();
        while(e.hasMoreElements()){
            ZipEntry entry = e.nextElement();
            String path = entry.getName();
            if (hasParentReference(path)){
                zip.close();
                throw new IOException("Invalid zip entry name: " + path);
            }
            // With no prefixes given, isIn returns true and every entry is copied. A directory
            // entry is not a file to write: the folders come with the files inside them.
            if (isIn(path, prefixes) && !entry.isDirectory()){
                OutputStream out = fs.openToWrite(path);
                try {
                    Utils.copyData(zip.getInputStream(entry), out);
                } finally {
                    out.close();
                }
            }
        }
        } finally {
            zip.close();
        }
    }

    /**
     * Checks whether supplied entry name refers to a parent directory.
     *
     * @param path entry name
     * @return true if one of the name segments is ".."
     */
    private static boolean hasParentReference(String path){
        // Splits on both '/' and '\', so "a\..\b" is rejected as well as "a/../b".
        for (String part : path.split("[/\\\\]")) {
            if (part.equals("..")){
                return true;
            }
        }
        return false;
    }

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public InputStream openToRead(String path) throws IOException {
		path = getAbsPath(path);
		if (written.containsKey(path)) // if written, read from the memory
			return new ByteArrayInputStream(written.get(path).toByteArray());

		// otherwise, from the zip
		if (read.containsKey(path))
			return manager.add(zip.getInputStream(read.get(path)));
		else
			throw new FileNotFoundException("No resource for: " + path);
	}

	public OutputStream openToWrite(String path) throws IOException {
		path = getAbsPath(path);
		// Content stays in memory until close; writing the same name again discards the earlier
		// buffer.
		ByteArrayOutputStream retVal = new ByteArrayOutputStream();
		read.remove(path); // remove, even if exsists.
		written.put(path, retVal);
		return retVal;
	}

	private String getAbsPath(String path){
		// Example: pwd "/dir/" and "f.txt" give "/dir/f.txt", returned as "dir/f.txt", the form
		// used for entry names.
		path = path.startsWith("/") ? path : pwd + path; // relative to pwd or absolute
		return path.substring(1); // removed / prefix
	}

	/**
	 * path is not passed through getAbsPath, so it must already be an entry name such as
	 * "dir/f.txt".
	 */
	public FileType getType(String path) {
		if (written.containsKey(path))
			return FileType.FILE;

		ZipEntry e = read.get(path);
		if (e == null){
			return FileType.DOES_NOT_EXIST;
		}

		return e.isDirectory() ? FileType.DIR : FileType.FILE;
	}

	public String[] list(String path, FileSystem.Filter filter) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	private void log(String msg) {
		if (verbose)
			System.out.println(msg);
	}

	/**
	 * Unreplaced source names come first in archive order, then written names in the order they
	 * were first written.
	 */
	public List<String> listAllFiles() {
		ArrayList<String> retVal = new ArrayList<String>();
		retVal.addAll(read.keySet());
		retVal.addAll(written.keySet());

		return retVal;
	}

	/**
	 * Closes streams from openToRead, then copies unmodified source entries and appends written
	 * ones. Any failure becomes one IOException naming the destination.
	 */
	public void close() throws IOException {
		Closables cls = new Closables();
		manager.close();
		// Opening the stream truncates destination before any entry is copied.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destination));
		try {
			for (String path : read.keySet()) {
				byte[] data;
				if (written.containsKey(path)) { // file was written
					data = written.get(path).toByteArray();
					log("  -  Changed: " + path);
					// Removing it here keeps the second loop from writing the same name twice.
					written.remove(path); // will be saved later
				} else
					data = Utils.readBytesFromStream(zip.getInputStream(read.get(path)));
				addZipEntry(out, path, data);
			}

			// write new files
			for (String path : written.keySet()) { // now only written files are here
				addZipEntry(out, path, written.get(path).toByteArray());
				log("  -  Added: " + path);
			}

			out.finish();
			out.close();
		} catch (Exception e) {
			throw new IOException("Can not update zip file:" + destination.getAbsolutePath());
		} finally {
			try {
				out.close();
			} finally {
				cls.close();
				if (zip != null)
					zip.close();
			}
		}
	}

	/**
	 * Size and CRC are set before putNextEntry. ZipOutputStream requires both for STORED entries
	 * and checks them against the data for DEFLATED ones.
	 */
	private void addZipEntry(ZipOutputStream out, String path, byte[] data) throws IOException {
		ZipEntry entry = new ZipEntry(path); // create base
		CRC32 crc = new CRC32(); // update crc
		crc.update(data, 0, data.length);
		entry.setSize(data.length); // set correct fields
		entry.setCrc(crc.getValue());

		out.putNextEntry(entry);
		out.write(data);
		out.closeEntry();
	}

	/**
	 * Retrieves name of files found in the zip
	 * @return an iterable interface over files in source file
	 */
	public Iterable<String> namesFromSource(){
		// This is a live view of read, so it shrinks as source names are replaced through
		// openToWrite.
		return read.keySet();
	}

	public void switchTo(String path){
		// Example: "/dir" becomes "/dir/", so getAbsPath can append a relative name directly.
		pwd = path.endsWith("/") ? path : path + "/";
	}
}

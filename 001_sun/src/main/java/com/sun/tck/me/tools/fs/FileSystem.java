package com.sun.tck.me.tools.fs;

import com.sun.tck.me.utils.Closable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Universal access to different files and file systems.
 * You can implement this interface to act as directory, zip file, database etc
 *
 */
public interface FileSystem extends Closable{

	// more spec can be made later.
	public interface Filter{
		/**
		 * Returns true if the entry at path should be included in a listing.
		 */
		boolean accept(FileSystem fs, String path);
		/**
		 * Returns true if the directory at path should be searched further.
		 */
		boolean doLookInside(FileSystem fs, String path);
	}
	
	// this is not spec.
	public final static Filter ALL = new Filter() {
        public boolean accept(FileSystem fs, String path) {
            return true;
        }

        public boolean doLookInside(FileSystem fs, String path) {
            return true;
        }
    };

    /**
     * Returns an input stream for reading from a file
     * @param path file name and path
     * @return stream
     * @throws java.io.IOException
     */
	public InputStream openToRead(String path) throws IOException;

    /**
     * Returns an output stream for writing into a file
     * @param path file name and path
     * @return stream
     * @throws java.io.IOException
     */
	public OutputStream openToWrite(String path) throws IOException;

    /**
     * Type of object in this file system.
     */
    public enum FileType{
		/** Does not exsist at all */
		DOES_NOT_EXIST,
		/** Is a plain file */
		FILE,
		/** Is a directory */
		DIR,
		/** Not a plain file, not a directory, but exsists */
		UNKNOWN
	}

    /**
     * Retrieves type of file, or DOES_NOT_EXIST if there is no such file
     * @param path path to file or directory
     * @return type of file
     */
	public FileType getType(String path);

    /**
     * Returns a list of file names in supplied directory
     * @param path path to directory
     * @param filter filter to use. If null, all files are returned
     * @return arry of names of files (maybe empty array)
     */
	public String[] list(String path, Filter filter);

    /**
     * Change current working directory.
     * @param path
     */
	public void switchTo(String path);

    /**
     * Free any resources
     * @throws java.io.IOException
     */
	public void close() throws IOException;
}

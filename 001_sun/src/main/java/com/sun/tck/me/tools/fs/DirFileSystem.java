package com.sun.tck.me.tools.fs;

import com.sun.tck.me.utils.Closables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File system, that is mapped to underlying directory.
 * This implemenation works fairly simple- without any security checks.
 * Do not use it if you do not know how to use it.
 *
 */
public class DirFileSystem implements FileSystem {
	// all streams automatically closed on filesystem close operation
	private Closables manager = new Closables();

	// file system root- the directory
	private File root;

	// current working directory
	private File pwd;

	/**
	 * Create new file system mapped to directory
	 * @param root root directory
	 */
	public DirFileSystem(File root) {
		this.root = root;
		pwd = root;
	}

	public InputStream openToRead(String path) throws IOException {
		// createParent is false here, so a missing file fails when the stream opens rather than
		// creating directories.
		return manager.add(new FileInputStream(createFile(path, false)));
	}

	/**
	 * Example: "//x/y" drops both slashes and gives root/x/y, while "x/y" gives pwd/x/y; '/'
	 * becomes the platform separator.
	 */
	private File createFile(String path, boolean createParent) {
		// strip leading slashes; their presence marks an absolute path
        int pos = 0;
        while(pos < path.length() && path.charAt(pos) == '/'){
            pos++;
        }
        path = path.substring(pos).replace('/', File.separatorChar);

		// consider absolute paths relative to root and relative paths relative to pwd
        File file = new File((pos > 0) ? root : pwd, path);
		if (createParent) {
			// mkdirs create all parent dirs, even for file
			file.getParentFile().mkdirs();
		}
		return file;
	}

	public OutputStream openToWrite(String path) throws IOException {
		// Missing parent directories are created first; FileOutputStream truncates an existing
		// file.
		return manager.add(new FileOutputStream(createFile(path, true)));
	}

	public FileSystem.FileType getType(String path) {
		File file = createFile(path, false);
		if (file.isDirectory()){
			return FileType.DIR;
		} else {
			if (file.isFile()){
				return FileType.FILE;
			}

			if (!file.exists()){
				return FileType.DOES_NOT_EXIST;
			}
		}
		// Reached only when the path exists but is neither a regular file nor a directory.
		return FileType.UNKNOWN;
	}

	private static final String[] EMPTY = new String[0];
	public String[] list(final String path, final Filter fs) {
		File dir = createFile(path, false);
        final FileSystem current = this;
		String[] retVal;
		if (fs == null){
            retVal = dir.list();
        } else {
            retVal = dir.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // The filter gets the caller's path joined with "/" and the name, not the
                    // resolved platform path.
                    return fs.accept(current, path + "/" + name);
                }
            });
        }
		// File.list returns null when the path is not a readable directory; callers get an empty
		// array instead.
		return retVal == null ? EMPTY : retVal;
	}

	public void close() throws IOException {
		manager.close();
	}

	public void switchTo(String path) {
		// Unlike createFile, the new pwd is always resolved against root, whether or not the path
		// has leading slashes.
		pwd = new File(root, path.replace('/', File.separatorChar));
	}
}

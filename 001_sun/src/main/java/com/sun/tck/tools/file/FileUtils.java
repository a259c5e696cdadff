/*
 * Static helpers for files: moving and copying a file to the same relative path under another
 * root, splitting lines into numbered chunk files, building uncompressed zip archives from a
 * directory walk, and deleting or recreating directory trees. move and createZip both take entry
 * paths from getRelativePath. split reads lines through InputFileIterator and writes each chunk
 * with writeList, which names files through createFile. Messages go to the given PrintWriter, or
 * to standard output and standard error when it is null. move, copyTo, createZip and
 * clearDirectory report failure by returning false instead of throwing.
 */
package com.sun.tck.tools.file;

import com.sun.tck.me.utils.Closables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    /**
     * 32768 bytes; also caps the size of each single read in createStoredZipEntry and copyStream.
     */
    public final static int BUFFER_SIZE = 32*1024;

    public static boolean move(File fromRoot, File toRoot, File file, PrintWriter log) {
        try {
            // The relative path is kept, e.g. fromRoot /src, toRoot /dst, file /src/x/y.txt goes
            // to /dst/x/y.txt. An IllegalArgumentException for a file outside fromRoot is not
            // caught here.
            File newDest = new File(toRoot, getRelativePath(fromRoot, file, log));
            File dirName = newDest.getParentFile();
            // mkdirs only runs when the parent is not already a directory.
            if (!dirName.isDirectory() && !newDest.getParentFile().mkdirs()) {
                log(log, "Can not create a parent dir for "+newDest);
                return false;
            }
            // A rename is tried first; a byte copy is used only when the rename fails.
            return file.renameTo(newDest) || copyTo(file, newDest);
        } catch (IOException e) {
            logThrowable(log,e);
            return false;
        }
    }

    /** Splits file on the chunks of the lines. */
    public static File[] split(File in,int bundleSize) throws IOException {
        // The prefix is "XA", and a null tmpDir sends the chunks to the system temp directory.
        return split(new InputStreamReader(new FileInputStream(in)), bundleSize, null, "XA");
    }


    /** Splits file on the chunks of the lines. */
    public static File[] split(Reader in, int bundleSize, File tmpDir, 
                               String prefix) throws IOException 
    {
        try {
            return split(new InputFileIterator(in), bundleSize, tmpDir, prefix);
        } finally {
            // The reader is closed even if writing a chunk fails, and close errors are swallowed
            // so they don't hide that failure.
            try { in.close(); } catch (IOException e) {}
        }
    }

    /** Splits file on the chunks of the lines. */
    public static File[] split(Iterator<String> list, int bundleSize, 
                               File tmpDir, String prefix) throws IOException 
    {
        long count=1;
        ArrayList<String> current=new ArrayList<String>();
        ArrayList<File> retVal = new ArrayList<File>();
   
        while (list.hasNext()) {
            // A full chunk is written only when another line arrives, so 5 lines with bundleSize 2
            // give files of 2, 2 and 1 lines.
            if (current.size() >= bundleSize) {
                retVal.add(writeList(prefix, tmpDir, current));
                current = new ArrayList<String>();
            }
            current.add(list.next());
        }

        // Empty input therefore yields an empty array and no files.
        if (current.size() > 0) {
            retVal.add(writeList(prefix, tmpDir, current));
        }

        return (File[])(File[])retVal.toArray(new File[retVal.size()]);
    }

    private static volatile long globalCount = 1;
    public static File createFile(File dir, String prefix) throws IOException {
        // With no directory a temp file with an empty suffix is made; otherwise numbering in dir
        // starts from globalCount.
        return (dir == null) ? File.createTempFile(prefix, "") : 
            createFile(dir, prefix, globalCount);
    }

    private static File createFile(File dir, String prefix, long cnt) throws IOException {
        // One retry, and failure only when the directory still doesn't exist, so a directory
        // created concurrently by someone else counts as success.
        if (!dir.exists() && !dir.mkdirs()) {
            // try again before giving up
            if (!dir.mkdirs()) {
                if (!dir.exists()) {
                    throw new IOException("Can not create directory:"+dir);
                }
            }
        }

        File retVal = null;
        // createNewFile atomically fails when the name is taken, so the counter moves up until a
        // free name is found: with XA1 and XA2 present, prefix "XA" yields XA3.
        while (!(retVal = new File(dir, (prefix+(cnt++)))).createNewFile()) 
            ;
        return retVal;
    }

    /** Writes the given content to the specified file. file has the same prefix,
     * and unique suffix. */
    public static File writeList(String prefix, File tempDir, 
                                 ArrayList<String> list) throws IOException {
        OutputStreamWriter out = null;
        File retVal = null;
        try {
            retVal = createFile(tempDir, prefix);
            out=new OutputStreamWriter(new FileOutputStream(retVal));
            for (String line : list) {
                // Each line gets a "\n" terminator and is encoded with the platform default
                // charset.
                out.write(line);
                out.write("\n");
            }
            // Closing here lets flush errors propagate; the close in finally only matters when an
            // earlier step threw.
            out.close();
            return retVal;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {}
            }
        }
    }
    
    public static boolean copyTo(File from, File to) {
        Closables closables = new Closables();
        try  {
            FileChannel in = closables.add(new FileInputStream(from).getChannel());
            FileChannel out = closables.add(new FileOutputStream(to).getChannel());
            long toDo = in.size();
            long transfered = 0;

            // transferTo may move fewer bytes than asked, so the loop resumes from the advanced
            // position until all in.size() bytes are sent.
            while (toDo > 0) {
                long cnt = in.transferTo(transfered, toDo, out);
                toDo -= cnt;
                transfered += cnt;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closables.close();
        }
    }

    public static String getRelativePath(File fromRoot, File file,
                                         PrintWriter log) throws IOException {
        // Canonical paths resolve ".." and links before comparing, and the trailing separator
        // stops root /a/b from matching /a/bc/x. The root itself, canonically "/a/b", does not
        // start with "/a/b/" and is rejected.
        String fromRootName = fromRoot.getCanonicalPath();
        if (!fromRootName.endsWith(File.separator)) {
            fromRootName += File.separator;
        }
            
        String fileName = file.getCanonicalPath();
        if (fileName.startsWith(fromRootName)) {
            return fileName.substring(fromRootName.length());
        } else {
            log(log, "The file does not belong to the given root. Root="+
                   fromRootName+" File="+fileName);
            throw new IllegalArgumentException("The file does not belong to "+
                                               "the given root.");
        }
    }

    public static void logThrowable(PrintWriter log, Throwable t) {
        if (log != null) {
            t.printStackTrace(log);
        } else {
            t.printStackTrace();
        }
    }

    public static void log(PrintWriter log, Object message) {
        if (log != null) {
            log.println(message);
        } else {
            System.out.println(message);
        }
    }

    /**
     * Reads one line ahead, so hasNext is only a null check; the caller owns the reader and must
     * close it.
     */
    public static class InputFileIterator implements Iterator<String> {
        public String  next;
        public BufferedReader in;

        public InputFileIterator(Reader in) throws IOException {
            this.in = new BufferedReader(in);
            next = this.in.readLine();
        }
        public InputFileIterator(InputStream in) throws IOException {
            this(new InputStreamReader(in));
        }
        public boolean    hasNext() {
            return next != null;
        }
        public String next() {
            String retVal = next;
            try {
                next = in.readLine();
                return retVal;
            } catch (IOException e) {
                NoSuchElementException nse = new NoSuchElementException(
                    "Can not read next element.");
                // The IOException is attached as the cause, since next cannot throw checked
                // exceptions.
                nse.initCause(e);
                throw nse;
            }
        }
        public void remove() {
            throw new UnsupportedOperationException("Removing is not supported.");
        }
    }
    /**
     * Creates zipfile with given name from given root.
     */
    public static boolean createZip(String zipfile, File root, 
                                  RecursiveIterator.Filter filter, 
                                  PrintWriter out) {
        try {
            return createZip(new FileOutputStream(zipfile), root, filter, 
                             out);
        } catch (IOException e) {
            logThrowable(out, e);
            return false;
        }
    }
    
    public static boolean createZip(OutputStream  zipOut, File root, 
                                  RecursiveIterator.Filter filter, 
                                  PrintWriter out) {
        try {
            ZipOutputStream zip = new ZipOutputStream(zipOut);
            // STORED entries need their size and CRC before putNextEntry, so each file is read
            // twice: once by createStoredZipEntry to measure and checksum it, and once by
            // copyStream to write it.
            zip.setMethod(ZipOutputStream.STORED);
            // A null filter means all regular files under root, entering every directory.
            filter = (filter == null) ? RecursiveIterator.FILE_FILTER :  filter;
            Iterator i = new RecursiveIterator(root.getPath(), null, filter);
            while (i.hasNext()) {
                File current = (File)i.next();
                String path = getRelativePath(root, current, out);
                ZipEntry entry = createStoredZipEntry(path, 
                                                      new FileInputStream(current));
                zip.putNextEntry(entry);
                copyStream(new FileInputStream(current), zip);
                zip.closeEntry();
            }
            zip.finish();
            zip.close();
            return true;
        } catch (IOException e) {
            logThrowable(out, e);
            // On failure the underlying stream is closed here, since the zip stream may never have
            // been closed.
            try { zipOut.close(); } catch (IOException ignored) {}
            return false;
        }
    }

    /**
     * Creates zip entry from given stream
     */
    public static ZipEntry createStoredZipEntry(String name, InputStream in) 
        throws IOException {
        // Builds an entry whose size, compressed size and CRC-32 are all set, as a STORED entry
        // requires. The stream is read in chunks of at most BUFFER_SIZE bytes, and the input
        // stream is closed when done.
        byte[] buff = new byte[BUFFER_SIZE];
        ZipEntry entry = new ZipEntry(name);
        int size=0;
        CRC32 crc = new CRC32();
        try {
            while (in.available()>0) {
                int step = Math.min(BUFFER_SIZE, in.available());
                int read = in.read(buff, 0, step);
                size += read;
                crc.update(buff, 0, read);
            }
            entry.setSize(size);
            // Equals size because STORED entries are not compressed.
            entry.setCompressedSize(size);
            entry.setCrc(crc.getValue());

            return entry;
        } finally {
            in.close();
        }
    }

    /**
     * Copies stream.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException  {
        byte[] buff = new byte[BUFFER_SIZE];
        try {
            while (in.available()>0) {
                int size = Math.min(BUFFER_SIZE, in.available());
                int read = in.read(buff, 0, size);
                out.write(buff, 0, read);
            }
        } finally {
            // Only the input is closed; the output stays open so the zip stream can take further
            // entries.
            in.close();
        }
    }

    public static File createTempDir() throws IOException {
        // createTempFile reserves a unique name; the file is then replaced by a directory of that
        // name.
        File tmp = File.createTempFile("jccoder.", null);
        tmp.delete();
        tmp.mkdirs();
        return tmp;
    }

    public static boolean clearDirectory(File path, PrintWriter out) {
        // An existing directory tree is removed and then recreated empty; if path is a plain file
        // it is left alone, mkdirs fails and false is returned.
        if (path.isDirectory() && !delete(path)) {
            log(out, "Can not remove: " + path);
            return false;
        }

        if (!path.mkdirs()) {
            log(out, "Can not create: " + path);
            return false;
        }
        return true;
    }

    /**
     * Deletes a file or a complete directory tree
     */
    public static boolean delete(File file) {
        boolean retVal = true;
        if (file.isDirectory()) {
            File[] list = file.listFiles();
            if (list != null) {
                for (int i=0; i<list.length; i++) {
                    // Children go first because File.delete only removes empty directories; retVal
                    // is on the right of && so every child is still tried after a failure.
                    retVal = delete(list[i]) && retVal;
                }
            }
        }
        return file.delete() && retVal;
    }
}

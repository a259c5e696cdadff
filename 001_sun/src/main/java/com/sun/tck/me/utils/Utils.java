/*
 * Static helpers for file installation work: copying streams and readers, MD5 checksums as hex
 * text, relative paths and moves under a root directory, property and map I/O, zip listings, and
 * hex/byte conversions. The two checksum methods share one static MessageDigest and its read
 * buffer, so both lock md5Monitor, create the digest lazily, and reset it in a finally block so
 * the next caller starts from a clean state. File helpers report failure by throwing the unchecked
 * InstallationException rather than returning flags. Reflection helpers look up public static
 * final byte, short and int fields to name numeric values.
 */
package com.sun.tck.me.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utils {

    public static final String ENCODING = "UTF-8";
    private final static int BUFF_SIZE = 128 * 1024;

    /**
     * Created on first use by initMd5 and shared by every checksum call; it is only touched while
     * md5Monitor is held.
     */
    private static MessageDigest md5;
    private static byte[] md5Buff = new byte[BUFF_SIZE];
    private static byte[] buff = new byte[BUFF_SIZE];
    private static Object md5Monitor = new Object();

    /**
     * Unchecked, so callers of the file helpers need no throws clause; the second constructor
     * keeps the underlying cause.
     */
    public static class InstallationException extends RuntimeException {
        public InstallationException(String msg) {
            super(msg);
        }

        public InstallationException(String msg, Throwable t) {
            super(msg, t);
        }
    }

    /**
     * Must be called with md5Monitor held, because the null check and the assignment are not
     * atomic on their own.
     */
    private static void initMd5() {
        if (md5 != null) return;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("MD5 should be supported.", e);
        }

    }

    /**
     * Checks every character without stopping early; an empty string yields true because no
     * character can turn the result false.
     */
    public static boolean isHexString(String val) {
        char[] data = val.toCharArray();
        boolean retVal = true;
        for (int i = 0; i < data.length; i++) {
            char c = data[i];
            retVal = retVal && (
                (c >= '0' && c <= '9') ||
                (c >= 'a' && c <= 'f') ||
                (c >= 'A' && c <= 'F')
                );
        }
        return retVal;
    }

    public static String getMD5CheckSum(String value) throws IOException {
        // The text is encoded as UTF-8 before hashing, so the checksum depends on that encoding as
        // well as on the characters.
        return getMD5CheckSum(new ByteArrayInputStream(value.getBytes(ENCODING)));
    }

    /**
     * Reads the stream to its end in chunks of the shared 128 KB buffer, feeding each chunk to the
     * digest; the stream is closed even when reading fails.
     */
    public static String getMD5CheckSum(InputStream in) throws IOException {
        synchronized (md5Monitor) {
            initMd5();
            int total = 0;
            int read = 0;
            try {

                while ((read = in.read(md5Buff, 0, md5Buff.length)) > 0) {
                    total += read;
                    md5.update(md5Buff, 0, read);
                }
                return getHexString(md5.digest());
            } finally {
                // Resetting here matters when a read throws midway, since otherwise the partial
                // input would leak into the next caller's checksum.
                md5.reset();
                in.close();
            }
        }
    }

    public static String getHexString(byte[] bs) {

        // Null and empty arrays return the marker words "null" and "empty" instead of a hex
        // string.
        if (bs == null) {
            return "null";
        }
        if (bs.length == 0) {
            return "empty";
        }
        StringBuffer retVal = new StringBuffer();
        for (int i = 0; i < bs.length; i++) {
            retVal.append(Integer.toHexString(0xff & bs[i]));
        }
        return retVal.toString();
    }

    /**
     * Does nothing if either argument is null; elements are added in array order, and whether
     * duplicates are kept depends on the collection.
     */
    public static void addArrayToCollection(Collection list, Object[] array) {
        if (array == null || list == null) {
            return;
        }

        int i = 0;
        while (i < array.length) {
            list.add(array[i++]);
        }
    }

    /**
     * Copies byte by byte through buffered wrappers while hashing the same bytes, so one pass
     * yields both the copy and its MD5 hex string; out is flushed but left open for the caller,
     * while in is closed.
     */
    public static String copyDataWithMD5Checksum(InputStream in, OutputStream out) throws IOException {
        synchronized (md5Monitor) {
        initMd5();
        int read = 0;
        BufferedInputStream buffIn = new BufferedInputStream(in);
        BufferedOutputStream buffOut = new BufferedOutputStream(out);
        try {
            while ((read = buffIn.read()) >= 0) {
                md5.update((byte)read);
                buffOut.write((byte)read);
            }
            return getHexString(md5.digest());
        } finally {
              md5.reset();
              buffOut.flush();
              in.close();
        }
        }
    }

    /**
     * Copies characters until the reader's end, then flushes the writer and closes only the
     * reader, so the caller still owns out.
     */
    public static void copyData(Reader in, Writer out) throws IOException {
        int read = 0;
        BufferedReader buffIn = new BufferedReader(in);
        BufferedWriter buffOut = new BufferedWriter(out);
        try {
            while ((read = buffIn.read()) >= 0) {
                buffOut.write((char)read);
            }
        } finally {
              buffOut.flush();
              in.close();
        }
    }

    /**
     * Copies at most length bytes one at a time and stops early at the end of input; neither
     * stream is closed, and a length of zero or less copies nothing.
     */
    public static void copyData(InputStream in, OutputStream out, int length) throws IOException {
        for(int i = 0; i < length; i++) {
            int c = in.read();
           if (c >= 0) out.write(c);
           else return;
        }
    }

    /**
     * Same ownership as the Reader version: out is flushed and stays open, in is closed.
     */
    public static void copyData(InputStream in, OutputStream out) throws IOException {
        int read = 0;
        BufferedInputStream buffIn = new BufferedInputStream(in);
        BufferedOutputStream buffOut = new BufferedOutputStream(out);
        try {
            while ((read = buffIn.read()) >= 0) {
                buffOut.write((byte)read);
            }
        } finally {
              buffOut.flush();
              in.close();
        }
    }

    /**
     * The canonical path resolves "..", so a file that escapes root is rejected rather than given
     * a bogus relative path.
     */
    public static String getRelativePath(String root, File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Can not obtain canonical path: " + e);
        }
        // Matching requires a separator right after root unless root already ends with one, so
        // root "/a/b" accepts "/a/b/c" giving "/c", accepts "/a/b" giving "", and rejects "/a/bc".
        if (path.startsWith(root) && (root.endsWith(File.separator) || path.length() == root.length()
                || path.charAt(root.length()) == File.separatorChar)) {
            return path.substring(root.length());
        } else {
            throw new IllegalArgumentException("The list that can be linked is not inside. Probably symboluc links are exist.");
        }
    }

    /**
     * Converts '/' in relativePath to the platform separator and creates the parent directories,
     * but not the file itself; root "/r" with "a/b.txt" gives "/r/a/b.txt" and creates "/r/a".
     */
    public static File createFile(String root, String relativePath) {
        File file = new File(root + File.separator + relativePath.replace('/', File.separatorChar));
        mkdirs(file.getParentFile());
        return file;
    }

    /**
     * Opening a FileOutputStream creates or truncates the file; the caller must close the returned
     * stream.
     */
    public static OutputStream open(String root, String relativePath) throws IOException {
        File file = createFile(root, relativePath);
        return new FileOutputStream(file);
    }

    /**
     * The result of File.mkdirs is ignored and success is judged by isDirectory, so a directory
     * that already exists passes.
     */
    public static void mkdirs(File dir) throws InstallationException {

        dir.mkdirs();
        if (!dir.isDirectory()) {
            throw new InstallationException("Can not create '" + dir.getAbsolutePath() + "'");
        }
    }

    /**
     * relPath is resolved under both from and to, so "lib/x.jar" moves from/lib/x.jar to
     * to/lib/x.jar.
     */
    public static void moveFile(String relPath, File from, File to) throws InstallationException {
        String localRelPath = relPath.replace('/', File.separatorChar);
        File fromFile = new File(from, localRelPath);

        File toFile = new File(to, localRelPath);
        // A file already at the target is deleted first; if that fails the method throws before
        // anything is moved.
        if (toFile.exists()) {
            if (!toFile.delete()) {
                throw new InstallationException("Can not delete file in back up directory:" + toFile);
            }
        }
        File parent = toFile.getParentFile();
        if (!parent.isDirectory()) {
            if (!parent.mkdirs()) {
                throw new InstallationException("can not create a parent directory:" + parent);
            }
        }
        if (!fromFile.renameTo(toFile)) {
            throw new InstallationException("Can not move the file from " + fromFile + " to " + toFile);
        }
    }

    /**
     * A missing file and a failure to open both surface as InstallationException, with any
     * underlying error kept as the cause.
     */
    public static InputStream openFileForRead(File file) {
        try {
            if (!file.exists()) throw new InstallationException("Can not open file to read:" + file);
            return new FileInputStream(file);
        } catch (Exception e) {
            throw new InstallationException("Can not open file to read:" + file, e);
        }
    }

    /**
     * Creates the parent directories, truncates any existing file, and returns a buffered UTF-8
     * writer that the caller must close.
     */
    public static Writer openFileToWrite(File file) {
        try {
            mkdirs(file.getParentFile());
            FileOutputStream out = new FileOutputStream(file);
            return new BufferedWriter(new OutputStreamWriter(out, ENCODING));
        } catch (Exception e) {
            throw new InstallationException("Can not open file to read:" + file, e);
        }
    }

    /**
     * Reads the properties as UTF-8 and copies them into a plain HashMap of strings.
     */
    public static Map<String, String> loadProperties(InputStream in) {
        Closables closables = new Closables();
        try {
            Properties props = new Properties();
            closables.add(in);
            props.load(new InputStreamReader(in, ENCODING));
            HashMap<String, String> retVal = new HashMap<String, String>();
            for (Object key : props.keySet()) {
                retVal.put((String)key, (String)props.get(key));
            }
            return retVal;
        } catch (InstallationException e) {
            throw e;
        }  catch (Exception e) {
            throw new InstallationException("Can not open bundle property file", e);
        } finally {
            closables.close();
        }
    }

    /**
     * Decodes the whole stream as UTF-8 one character at a time; any read or decode error is
     * rethrown as InstallationException.
     */
    public static String readTextStream(InputStream in) {
        Closables cls = new Closables();
        cls.add(in);
        try {
            StringBuffer retVal = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, ENCODING));
            int c;
            while ((c = reader.read()) >= 0) {
                retVal.append((char)c);
            }
            return retVal.toString();
        } catch (Exception e) {
            throw new InstallationException("Can not read stream:" + in, e);
        } finally {
            cls.close();
        }
    }

    /**
     * copyData closes in when it finishes, so the caller must not reuse the stream afterwards.
     */
    public static byte[] readBytesFromStream(InputStream in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      copyData(in, out);
      return out.toByteArray();
    }


    /**
     * Only file entries are kept, not directories; the LinkedHashSet keeps the order given by
     * zip.entries() and drops repeated names.
     */
    public static Set<String> listFilesFromZipFile(File zipFile) throws IOException {
        LinkedHashSet<String> retVal = new LinkedHashSet<String>();
        ZipFile zip = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> e = zip.entries();
        while (e.hasMoreElements()) {
            ZipEntry entry = e.nextElement();
            if (!entry.isDirectory()) {
                retVal.add(entry.getName());
            }
        }
        zip.close();
        return retVal;
    }

    /**
     * The delimiter goes only between elements, so "," with [a, b] gives "a,b", and an empty
     * iterable gives an empty buffer.
     */
    public static StringBuffer join(String delim, Iterable list) {
        StringBuffer retVal = new StringBuffer();
        String add = "";
        for(Object arg : list) {
            retVal.append(add).append(arg);
            add = delim;
        }
        return retVal;
    }

    /**
     * Writes key=value lines verbatim in the map's iteration order, then closes the writer, which
     * also closes stream.
     */
    public static void storeMap(String name, Map<String, String> map, OutputStream stream) throws IOException {
        Writer out = new BufferedWriter(new OutputStreamWriter(stream, Utils.ENCODING));

        for(String key : map.keySet()) {
            out.write(key);
            out.write("=");
            out.write(map.get(key));
            out.write("\n");
        }
        out.close();
    }

    /**
     * Properties.store escapes special characters and writes name as a comment header before the
     * entries; out is closed afterwards.
     */
    public static void storeProperties(String name, Map<String, String> map, OutputStream out) throws IOException {
        Properties props = new Properties();
        for(String key : map.keySet()) {
            props.setProperty(key, map.get(key));
        }
        props.store(out, name);
        out.close();
    }

    /**
     * If either array is null the other array itself is returned, not a copy; otherwise the result
     * takes first's component type, with first's elements before second's.
     */
    public static <T> T[] combine(T[] first, T[] second) {
        if (first == null) return second;
        if (second == null) return first;
        int length = first.length + second.length;
        T[] retVal = (T[]) Array.newInstance(first.getClass().getComponentType(), length);
        System.arraycopy(first, 0, retVal, 0, first.length);
        System.arraycopy(second, 0, retVal, first.length, second.length);
        return retVal;
    }

    /**
     * Keys that are absent or map to null are skipped; out is changed in place and also returned,
     * so calls can be chained.
     */
    public static <K,V> Map<K,V> filter(Map<K,V> in, K[] keys, Map<K,V> out) {
        for(K path : keys) {
           V value = in.get(path);
           if (value != null) {
               out.put(path, value);
           }
        }
        return out;
    }

    /**
     * Gathers public static final byte, short and int fields of the class as value/name pairs,
     * with byte and short values made unsigned by toInteger.
     */
    public List<Pair<Integer, String>> getConstants(Class current) {
        ArrayList<Pair<Integer, String>> retVal = new ArrayList<Pair<Integer, String>>();
        try {
            for(Field f : current.getFields()) {
                int mods = f.getModifiers();
                Class type = f.getType();
                if (Modifier.isFinal(mods) && Modifier.isStatic(mods) && isIntType(type)) {
                    int val = toInteger(type, f.getInt(null));
                    retVal.add(new Pair<Integer, String>(val, f.getName()));
                }
            }
        } catch (Exception e) {
        }
        return retVal;
    }

    /**
     * Both the field value and value are masked by the field's type before comparing, so value 255
     * or -1 both match a byte field holding -1 and give "NAME(0xff)".
     */
    public static String findName(int value, Class ... classes) {
        try {
            for(Class current : classes) {
                for(Field f : current.getFields()) {
                    int mods = f.getModifiers();
                    Class type = f.getType();
                    if (Modifier.isFinal(mods) && Modifier.isStatic(mods) && isIntType(type)) {
                        int val = f.getInt(null);
                        if (toInteger(type, val) == toInteger(type, value)) {
                            return f.getName() + "(0x" + Integer.toHexString(toInteger(type, value)) + ")";
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // With no match the bare hex digits are returned, without a name or "0x" prefix.
        return Integer.toHexString(value);
    }

    public static String canonize(byte[] path) {
        if (path == null) {
            return null;
        }
        return canonize(path, 0, path.length);
    }

    /**
     * Each byte becomes two lowercase hex digits with zero padding, so {0x0A, 0xFF} gives "0aff";
     * offset plus length must stay inside the array.
     */
    public static String canonize(byte[] path, int offset, int length) {
        if (path == null) {
            return null;
        }

        StringBuffer retVal = new StringBuffer();
        for(int i = 0; i < length; i++) {
            String e = Integer.toHexString(path[i + offset] & 0xFF);
            if (e.length() == 1) retVal.append('0');
            retVal.append(e);
        }
        return retVal.toString();
    }

    private static boolean isIntType(Class cl) {
        return byte.class.equals(cl) || short.class.equals(cl) || int.class.equals(cl);
    }

    /**
     * Masks sign-extended values back to their unsigned range: byte -1 becomes 255, short -1
     * becomes 65535, and int values pass through unchanged.
     */
    private static int toInteger(Class cl, int val) {
        if (byte.class.equals(cl)) {
            return val & 0xFF;
        } else if (short.class.equals(cl)) {
            return val & 0xFFFF;
        } else {
            return val;
        }
    }

    // Reads pairs of hex digits as bytes; a single digit followed by a non-hex char or the end is read as one byte.
    public static byte[] parse(String line) {

        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        char[] data = line.toCharArray();
        boolean hasPrevious = false;
        char previous = 0;

        // "abc" gives 0xAB and then 0x0C for the trailing digit; "a1 b" gives 0xA1 and 0x0B, and
        // separators that come without a pending digit are ignored.
        for(int i = 0; i < data.length; i++) {
           char c = data[i];
            if (isHexChar(c) && hasPrevious) {
                hasPrevious = false;
                buff.write(parseByte(previous, c));
            } else if (isHexChar(c) && !hasPrevious) {
                hasPrevious = true;
                previous = c;
            } else if (hasPrevious) {
                hasPrevious = false;
                buff.write(parseByte('0', previous));
            }
        }
        // Handles a final single digit left pending when the input ends, such as the "c" in "abc".
        if (hasPrevious) {
             buff.write(parseByte('0', previous));
        }
        return buff.toByteArray();
    }

    /**
     * Both arguments are hex digits when called from parse; the sum ranges 0 to 255 and the cast
     * to byte stores values above 127 as negative.
     */
    private static byte parseByte(char high, char low) {
        return (byte)(read(high) * 16 + read(low));
    }

    private static int read(char c) {
        switch (c) {
            case '0': return 0;
            case '1': return 1;
            case '2': return 2;
            case '3': return 3;
            case '4': return 4;
            case '5': return 5;
            case '6': return 6;
            case '7': return 7;
            case '8': return 8;
            case '9': return 9;
            case 'a': case 'A': return 10;
            case 'b': case 'B': return 11;
            case 'c': case 'C': return 12;
            case 'd': case 'D': return 13;
            case 'e': case 'E': return 14;
            case 'f': case 'F': return 15;
            default: return (c - (int)'0');
        }
    }

    /**
     * Accepts the same characters as isHexString, in both upper and lower case.
     */
    private static boolean isHexChar(char c) {
        return  ((c >= '0' && c <= '9') ||
                  (c >= 'a' && c <= 'f') ||
                  (c >= 'A' && c <= 'F'));
    }

    /** Two values held together. */
    public static class Pair<A, B> {
        public final A first;
        public final B second;

        public Pair(A first, B second) {
            this.first = first;
            this.second = second;
        }
    }
}

/*
 * Reads ints and longs at byte offsets from a file opened read-only, converting each value to the
 * host's native byte order. It can delete the file when closed.
 */
package com.zendeno.core.heapdump.addressmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

public class RandomAccessIntFile {

    private final File file;
    private final boolean deleteOnClose;
    private final RandomAccessFile raf;
    private final boolean littleEndian;

    public RandomAccessIntFile(File file, boolean deleteOnClose) throws FileNotFoundException {
        this.file = file;
        this.deleteOnClose = deleteOnClose;
        raf = new RandomAccessFile(file, "r");
        // RandomAccessFile reads big-endian, so on little-endian hosts each value is byte-reversed
        // to match data laid out in native order.
        littleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * Close failures are ignored. A file that cannot be deleted now is scheduled for deletion at
     * JVM exit.
     */
    public void close() {
        try {
            raf.close();
        } catch (IOException e) {
            // we ignore that close fails.
        }
        if(deleteOnClose && file != null && file.isFile()) {
            if(!file.delete()) {
                try {
                    file.deleteOnExit();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Synchronized because seek and read share one file pointer; concurrent callers could
     * otherwise read at each other's offsets.
     */
    public synchronized int readInt(long offset) throws IOException {
        raf.seek(offset);
        int value = raf.readInt();
        if(littleEndian) {
            value = Integer.reverseBytes(value);
        }
        return value;
    }

    public synchronized long readLong(long offset) throws IOException {
        raf.seek(offset);
        long value = raf.readLong();
        if(littleEndian) {
            value = Long.reverseBytes(value);
        }
        return value;
    }
}

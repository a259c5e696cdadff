/*
 * Read-only map with 8-byte keys: lookups use the inherited probing of the long map, but keys and
 * values come from the file at the in-memory offsets, 12 bytes per slot. put throws
 * UnsupportedOperationException because the file is opened only for reading.
 */
package com.zendeno.core.heapdump.addressmap;

import com.zendeno.core.heapdump.addressmap.AddressMap.AddressMapGeneration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileBackedLongAddressMap extends LongAddressMap {

    private final RandomAccessIntFile reader;

    public FileBackedLongAddressMap(File file, boolean deleteOnClose, AddressMapGeneration generation) throws FileNotFoundException {
        super(true, file.length(), generation);
        reader = new RandomAccessIntFile(file, deleteOnClose);
    }

    @Override
    public void close() {
        // super.close frees nothing here because no memory was allocated; the reader then closes
        // the file.
        super.close();
        reader.close();
    }

    @Override
    protected long readKey(long index) throws IOException {
        // Slot i's key starts at byte i * 12, so slot 2's key is at byte 24 and its value at byte
        // 32.
        return reader.readLong(index * (keySize + 4));
    }

    @Override
    protected int readValue(long index) throws IOException {
        return reader.readInt(index * (keySize + 4) + keySize);
    }

    @Override
    public void put(long key, int value) {
        throw new UnsupportedOperationException();
    }
}

/*
 * Read-only map with 4-byte keys that answers lookups from a file written by AddressMap.toFile
 * instead of from native memory, reading keys and values at the same slot offsets. put throws, and
 * close also closes the file and may delete it.
 */
package com.zendeno.core.heapdump.addressmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileBackedIntAddressMap extends IntAddressMap {

    private final RandomAccessIntFile reader;

    public FileBackedIntAddressMap(File file, boolean deleteOnClose) throws FileNotFoundException {
        super(true, file.length());
        reader = new RandomAccessIntFile(file, deleteOnClose);
    }

    @Override
    public void close() {
        super.close();
        reader.close();
    }

    @Override
    protected int readKey(long index) throws IOException {
        // Keys and values are 4 bytes each, so slot i's key is at byte i * 8 and its value at i *
        // 8 + 4.
        return reader.readInt(index * (keySize + 4));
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

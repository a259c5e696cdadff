/*
 * Open-addressing hash table that maps long keys to int values in one block of native memory. Each
 * slot holds a key of 4 or 8 bytes followed by a 4-byte value. Subclasses supply findSlot and key
 * access; this class sizes and allocates the block, reads and writes values, and frees the memory
 * on close or finalization. A key of 0 marks an empty slot. toFile moves a filled map to disk and
 * returns a read-only file-backed map with the same layout, after which this object holds no
 * memory.
 */
package com.zendeno.core.heapdump.addressmap;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.core.heapdump.memory.NativeMemory;
import com.zendeno.core.heapdump.memory.file.MemoryMappedFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class AddressMap {

    /**
     * Set from the system property zendeno.checkAddressBounds. When it is true, every value access
     * is checked against capacityBytes before touching native memory.
     */
    protected static final boolean checkAddressBounds;

    static {
        checkAddressBounds = Boolean.getBoolean("zendeno.checkAddressBounds");
    }

    /**
     * Zero means no memory is held, either after release or for file-backed maps, which never
     * allocate.
     */
    protected long baseAddress;

    public final long capacityBytes;

    /**
     * Equals capacityBytes / (keySize + 4); subclasses take probe indices modulo this.
     */
    protected final int slotCount;

    protected final int keySize;

    protected final AddressMapGeneration generation;

    // last looked-up key and the slot found for it
    protected long lastKey;

    /**
     * Returned by findSlot without probing when the same key is fetched again. It holds -1 if the
     * last search missed.
     */
    protected int lastIndex;

    public enum AddressMapGeneration {
        DEFAULT,
        GENERATION32,
        GENERATION64
    }

    /**
     * A key size of 4 picks the int map, which ignores the generation; any other size picks the
     * long map.
     */
    public static AddressMap create(int keySize, AddressMapGeneration addressMapGeneration, int instanceCount) {
        if(keySize == 4) {
            return new IntAddressMap(instanceCount);
        } else {
            return new LongAddressMap(instanceCount, addressMapGeneration);
        }
    }

    public static AddressMap createFileBacked(int keySize, AddressMapGeneration addressMapGeneration,
                                              File file, boolean deleteOnClose) throws FileNotFoundException {
        if(keySize == 4) {
            return new FileBackedIntAddressMap(file, deleteOnClose);
        } else {
            return new FileBackedLongAddressMap(file, deleteOnClose, addressMapGeneration);
        }
    }

    protected abstract int findSlot(long key, boolean fetch) throws IOException;

    /**
     * Used for file-backed maps: nothing is allocated, and the slot count comes from the file
     * size. For example, a 1200-byte file with 8-byte keys gives 1200 / 12 = 100 slots.
     */
    protected AddressMap(boolean dummy, long capacityBytes, int keySize, AddressMapGeneration ngc) {
        this.keySize = keySize;
        this.capacityBytes = capacityBytes;
        this.generation = ngc;
        slotCount = (int)(capacityBytes  / (keySize + 4));
    }

    protected AddressMap(int keySize, AddressMapGeneration generation, int instanceCount) {
        this.keySize = keySize;
        this.generation = generation;

        // The table is sized for 15/11 of the instance count so free slots remain; 11,000
        // instances ask HashTableSize for room for 15,000 entries.
        long slotCountLong = HashTableSize.forEntries(instanceCount * 15L / 11L);
        if(slotCountLong > Integer.MAX_VALUE-5) {
            throw new RuntimeException("Instance count " + slotCountLong + " is too large. Please report this incident to support@vendor.example");
        }
        slotCount = (int)slotCountLong;

        // Long arithmetic keeps large tables from overflowing int: 200,000,000 slots of 12 bytes
        // take 2,400,000,000 bytes.
        capacityBytes = (long)slotCount * (keySize + 4);
        baseAddress = NativeMemory.allocate(capacityBytes);
    }

    private synchronized void saveAndRelease(File physicalFile) throws IOException {
        // Writes only while memory is still held; either way the memory is freed afterwards.
        if(baseAddress > 0 && physicalFile != null) {
            MemoryMappedFile.writeToFile(physicalFile, baseAddress, capacityBytes);
        }
        release();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    public void close() {
        release();
    }

    /**
     * Synchronized, and it zeroes baseAddress, so repeated closes, including the one from
     * finalize, free the block at most once.
     */
    private synchronized void release() {
        if(baseAddress != 0 ) {
            NativeMemory.free(baseAddress);
            baseAddress = 0;
        }
    }

    public void put(long key, int value) throws IOException {
        // findSlot in insert mode claims an empty slot for a new key; a negative index leaves the
        // map unchanged.
        int index = findSlot(key, false);
        if(index >= 0) {
            writeValue(index, value);
        }
    }

    public int get(long key) throws IOException {
        // Key 0 is the empty-slot marker, so it is never looked up and yields -1 like a missing
        // key.
        if(key != 0) {
            int index = findSlot(key, true);
            if(index >= 0) {
                return readValue(index);
            }
        }
        return -1;
    }

    /**
     * Read the value to the key at a calculated position, without validating the key.
     */
    protected int readValue(long index) throws IOException {

        // The value sits right after the key in its slot; with 8-byte keys, slot 3 gives 3 * 12 +
        // 8 = 44.
        long valueAddress = index * (keySize + 4) + keySize;

        if(checkAddressBounds) {
            if (valueAddress < 0) {
                throw new IllegalArgumentException("offset: " + valueAddress);
            }
            if (valueAddress > capacityBytes - 4) {
                throw new IllegalArgumentException(
                        "offset: " + valueAddress + " > " + (capacityBytes - 4) + ", " + index + ", " + slotCount + ", " + keySize);
            }
        }

        int value = NativeMemory.getInt(baseAddress + valueAddress);

        return value;
    }

    @SuppressWarnings("SameParameterValue")
    private void writeValue(long index, int value) {

        long valueAddress = index * (keySize + 4) + keySize;

        if(checkAddressBounds) {
            if (valueAddress < 0) {
                throw new IllegalArgumentException("offset: " + valueAddress);
            }
            if (valueAddress > capacityBytes - 4) {
                throw new IllegalArgumentException(
                        "offset: " + valueAddress + " > " + (capacityBytes - 4) + ", " + index + ", " + slotCount + ", " + keySize);
            }
        }

        NativeMemory.putInt(baseAddress + valueAddress, value);
    }

    /**
     * Shifts and xors spread the high bits into the low ones, so keys differing only in upper bits
     * still tend to land in different slots.
     */
    protected static int hash(int x) {
        int h = x;
        // xorshift
        h ^= (h >>> 20) ^ (h >>> 12);
        h ^= (h >>> 7) ^ (h >>> 4);
        return h;
    }

    /**
     * With a target directory the data goes to address.dat there and is kept. Otherwise a
     * temporary file in the agent temp directory is deleted when the returned map closes. This
     * map's memory is freed, so only the returned map should be used afterwards.
     */
    public AddressMap toFile(File targetDir) throws IOException {
        File file;
        boolean delete;
        if(targetDir != null) {
            file = new File(targetDir, "address.dat");
            delete = false;
        } else {
            file = File.createTempFile("address.dat", ".tmp", AgentEnvironment.getTempDir());
            delete = true;
        }
        saveAndRelease(file);
        return createFileBacked(keySize, generation, file, delete);
    }
}

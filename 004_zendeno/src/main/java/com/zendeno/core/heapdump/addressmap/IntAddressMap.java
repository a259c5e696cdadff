/*
 * Address map with 4-byte keys: a long key is cut to its low 32 bits and stored in 8-byte slots,
 * with the value at offset 4. findSlot follows a double-hashing probe sequence until it meets the
 * key or an empty slot, and writes the key there in insert mode. It caches the last key and index
 * for repeated fetches.
 */
package com.zendeno.core.heapdump.addressmap;

import com.zendeno.core.heapdump.addressmap.AddressMap.AddressMapGeneration;
import com.zendeno.core.heapdump.memory.NativeMemory;

import java.io.IOException;

class IntAddressMap extends AddressMap {

    public IntAddressMap(int instanceCount) {
        super(4, AddressMapGeneration.DEFAULT, instanceCount);
    }

    /**
     * Used by FileBackedIntAddressMap.
     */
    protected IntAddressMap(boolean dummy, long capacityBytes) {
        super(dummy, capacityBytes, 4, AddressMapGeneration.DEFAULT);
    }

    /**
     * Called from get and put.
     */
    @Override
    protected int findSlot(long key, boolean fetch) throws IOException {
        // Only fetches use the cache; inserts always probe so that they can write the key.
        if (fetch && key == lastKey) {
            return lastIndex;
        }
        // Set before probing; lastIndex is stored at the end, so a later fetch of this key, after
        // a fetch or an insert, skips probing.
        lastKey = key;
        // Only the low 32 bits are used, so keys that differ only above bit 31 match the same
        // slot.
        int keyInt = (int)key;
        int startIndex = probe(keyInt, 0);
        int i = startIndex;
        int probeCount = 1;
        int result;
        while (true) {
            int k = readKey(i);
            if (k == keyInt) { // bingo
                result = i;
                break;
            }
            // An empty slot ends the search. A fetch reports -1; an insert writes the key here,
            // and the caller then writes the value.
            if (k == 0) {
                if (fetch) {
                    result = -1;
                } else {
                    result = i;
                    writeKey(i, keyInt);
                }
                break;
            }

            // we're back at the beginning -> full
            // in this case we return -1 in get mode
            if(fetch && i == startIndex && probeCount>1) {
                result = -1;
                break;
            }

            i = probe(keyInt, probeCount++);
        }
        lastIndex = result;
        return result;
    }

    /**
     * @param probe double-hashing sequence
     *
     * i = (h1 + probe * h2) % m
     */
    private int probe(int h, long probe) {
        // make sure hashcode is positive
        h = hash(h) & Integer.MAX_VALUE;
        // The sign bit is cleared first so these remainders are non-negative. With h = 25 and 11
        // slots, h1 = 3 and h2 = 1 + 25 % 9 = 8, so probes 0, 1 and 2 give slots 3, 0 and 8. h2
        // lies between 1 and slotCount - 2, so the step is never zero.
        int h1 = h % slotCount;
        int h2 = 1 + (h % (slotCount -2));

        int i = (int)((h1 + probe * h2) % slotCount);

        // Reaching the first slot again means the sequence has cycled; this throws in both fetch
        // and insert mode.
        if(probe > 0 && i == h1) { // back at same position -> throw exception
            throw new RuntimeException("map is full h2: " + (h % (slotCount - 2)) + ", i: " + i + ", m: " + slotCount);
        }
        return i;
    }

    /**
     * Called from findSlot.
     */
    protected int readKey(long index) throws IOException {

        // Each slot is 8 bytes with the key first, so slot i's key is at byte i * 8.
        long keyAddress = index * 8;

        if(checkAddressBounds) {
            if (keyAddress < 0) {
                throw new IllegalArgumentException("offset: " + keyAddress);
            }
            if (keyAddress > capacityBytes - 4) {
                throw new IllegalArgumentException(
                        "offset: " + keyAddress + " > " + (capacityBytes - 4) + ", " + index + ", " + slotCount + ", " + keySize);
            }
        }

        int value = NativeMemory.getInt(baseAddress + keyAddress);
        return value;
    }

    /**
     * Called from findSlot.
     */
    @SuppressWarnings("SameParameterValue")
    private void writeKey(long index, int value) {

        long valueAddress = index * 8;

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
}

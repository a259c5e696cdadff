/*
 * Address map with full 8-byte keys in 12-byte slots, with the value at offset 8. findSlot probes
 * by double hashing as the int map does, but the hash depends on the generation. For GENERATION32
 * and GENERATION64, a key with any of its top three bits set is reduced to those bits plus its low
 * 27 or 29 bits before mixing. DEFAULT folds the upper 32 bits into the lower ones and uses the
 * int hash.
 */
package com.zendeno.core.heapdump.addressmap;

import com.zendeno.core.heapdump.addressmap.AddressMap.AddressMapGeneration;
import com.zendeno.core.heapdump.memory.NativeMemory;

import java.io.IOException;

class LongAddressMap extends AddressMap {

    public LongAddressMap(int instanceCount, AddressMapGeneration generation) {
        super(8, generation, instanceCount);
    }

    protected LongAddressMap(boolean dummy, long capacityBytes, AddressMapGeneration generation) {
        super(dummy, capacityBytes, 8, generation);
    }

    @Override
    protected int findSlot(long key, boolean fetch) throws IOException {
        if (fetch && key == lastKey) {
            return lastIndex;
        }
        lastKey = key;
        int startIndex = probe(key, 0);
        int i = startIndex;
        int probeCount = 1;
        int result;
        while (true) {
            long k = readKey(i);
            if (k == key) { // bingo
                result = i;
                break;
            }
            // In insert mode only the key is written here; put then stores the value at offset 8
            // of the slot.
            if (k == 0) {
                if (fetch) {
                    result = -1;
                } else {
                    result = i;
                    writeEntry(i, key);
                }
                break;
            }

            // we're back at the beginning -> full
            // in this case we return -1 in get mode
            if(fetch && i == startIndex && probeCount>1) {
                result = -1;
                break;
            }

            i = probe(key, probeCount++);
        }
        lastIndex = result;
        return result;
    }

   /**
    * Selects bits 61 to 63.
    */
   private static final long GENERATION_TOP_BITS_MASK = 0x7L << 61;

    private static final long GENERATION64_MASK = 0x1FFFFFFF; // 29 bit

    private static final long GENERATION32_MASK = 0x7FFFFFF; // 27 bit

    private long hashAddress(long x) {

        // Example: x = (1L << 61) | 0x1234 has top bits 1L << 61, which shift to 1L << 59, so mix
        // hashes (1L << 59) | 0x1234. Bits 27 to 60 of x then have no effect on the hash. A key
        // with no top bits is mixed whole.
        if(generation == AddressMapGeneration.GENERATION32) {
            long topbits = x & GENERATION_TOP_BITS_MASK;
            if(topbits != 0) {
                long bottombits32 = x & GENERATION32_MASK;
                long topbits32 = topbits >>> 2;
                return mix(topbits32|bottombits32);
            }
            return mix(x);
        } else if(generation == AddressMapGeneration.GENERATION64) {
            long topbits = x & GENERATION_TOP_BITS_MASK;
            if(topbits != 0) {
                long bottombits64 = x & GENERATION64_MASK;
                long topbits64 = topbits >>> 2;
                return mix(bottombits64|topbits64);
            }
            return mix(x);
        }

        // fold the upper half into the lower half and use the int hash
        x = x ^ (x >>> 32);

        return AddressMap.hash((int) x);
    }

    /**
     * The same shift-and-xor mixing as AddressMap.hash, applied to 64 bits.
     */
    private static long mix(long x) {
        long h = x;
        // xorshift
        h ^= (h >>> 20) ^ (h >>> 12);
        h ^= (h >>> 7) ^ (h >>> 4);
        return h;
    }

    /**
     * @param probe double-hashing sequence
     *
     * i = (h1 + probe * h2) % m
     */
    private int probe(long h, long probe) {
        // make sure hashcode is positive
        h = hashAddress(h) & Long.MAX_VALUE;
        // The masked hash is non-negative, so h1 and h2 are too, and every index stays below
        // slotCount and fits an int.
        long h1 = h % slotCount;
        long h2 = 1 + (h % (slotCount -2));

        int i = (int)((h1 + probe * h2) % slotCount);

        if(probe > 0 && i == h1) { // back at same position -> throw exception
            throw new RuntimeException("map is full h2: " + (h % (slotCount - 2)) + ", i: " + i + ", m: " + slotCount);
        }
        return i;
    }

    private void writeEntry(long index, long key) {

        // The slot size is fixed at 12, which equals keySize + 4 for 8-byte keys.
        long position = index * 12;

        if(checkAddressBounds) {
            if (position < 0) {
                throw new IllegalArgumentException("offset: " + position);
            }
            // The bound is capacityBytes - 8 because a whole 8-byte key is written at this
            // position.
            if (position > capacityBytes - 8) {
                throw new IllegalArgumentException(
                        "offset: " + position + " > " + (capacityBytes - 8) + ", " + index + ", " + slotCount + ", " + keySize);
            }
        }

        NativeMemory.putLong(baseAddress + position, key);
    }

    protected long readKey(long index) throws IOException {

        long position = index * 12;

        if(checkAddressBounds) {
            if (position < 0) {
                throw new IllegalArgumentException("offset: " + position);
            }
            if (position > capacityBytes - 8) {
                throw new IllegalArgumentException(
                        "offset: " + position + " > " + (capacityBytes - 8) + ", " + index + ", " + slotCount + ", " + keySize);
            }
        }

        long value = NativeMemory.getLong(baseAddress + position);
        return value;
    }
}

// Stand-in for the kit's mask generator (the real one can't be had): the ROM object layouts that
// PackageTableEntry and AppletInfo build on. A simple object's 5-byte header is flags, package id,
// class reference (2 bytes) and a marker byte; an array's 10-byte header adds the element kind
// (1 byte, 2 reference), two zero bytes and the length (2 bytes).
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.Msg;

class PackageTableManager {

    static final int appletEntryClassOffset = 1;
    static final int packageEntryClassRef = 2;
    static final int byteArrayClassRef = 3;
    static final int appletEntryPkgId = 0;
    static final int pkgEntryPkgId = 0;

    static void createSimpleObjectHeader(byte[] object, int classRef, byte flags, boolean marked, int pkgId) {
        object[0] = flags;
        object[1] = (byte) pkgId;
        object[2] = (byte) (classRef >> 8);
        object[3] = (byte) classRef;
        object[4] = (byte) (marked ? 1 : 0);
    }

    private static void arrayHeader(byte[] object, int length, byte flags, boolean marked, int kind, int classRef, int pkgId) {
        createSimpleObjectHeader(object, classRef, flags, marked, pkgId);
        object[5] = (byte) kind;
        object[8] = (byte) (length >> 8);
        object[9] = (byte) length;
    }

    static void createRefArrayObjectHeader(byte[] object, int length, byte flags, int classRef, int pkgId) {
        arrayHeader(object, length, flags, false, 2, classRef, pkgId);
    }

    static byte[] createByteArrayObject(short length, byte[] data, byte flags, boolean marked) {
        byte[] object = new byte[10 + length];
        arrayHeader(object, length, flags, marked, 1, byteArrayClassRef, 0);
        System.arraycopy(data, 0, object, 10, length);
        return object;
    }

    /** Adds the AID as a byte array object to the mask; returns its reference. */
    static int createAIDObject(byte[] aid, boolean marked) {
        CrefOutputFormatter cof = CrefOutputFormatter.cof;
        byte[] object = createByteArrayObject((short) aid.length, aid, (byte) 0, marked);
        cof.rom_AidAndPkgTblEntries.append(Msg.toHexString(object, ", ") + "," + Msg.eol);
        int ref = CrefOutputFormatter.objectManager.addObject(cof.currentRomAddr);
        cof.currentRomAddr += object.length;
        return ref;
    }
}

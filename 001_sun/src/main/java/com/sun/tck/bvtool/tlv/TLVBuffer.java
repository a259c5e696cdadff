/*
 * Provides a growable byte array with range-limited views for reading and writing TLV data. Each
 * view made by createChild or createSharedBlock shares the array holder and the Position list with
 * its parent, so array growth and shifts made by expand are seen by every view. Reads, skip and
 * setPosTo are checked against the view's range, while writes only grow the array.
 */
package com.sun.tck.bvtool.tlv;

import com.sun.tck.me.utils.Utils;

import java.util.ArrayList;

/**
 * This class is TLV specific by design for simplisity.
 *
 */
public class TLVBuffer {

    /**
     * Holds the shared array, so one replacement on growth updates every view. upperBound is the
     * highest position ever requested, starting at the initial length.
     */
    private static class Ref {

        public byte[] ref;

        public int upperBound;

        public Ref(byte[] ref, int upperBound) {
            this.ref = ref;
            this.upperBound = upperBound;
        }

        public void setPos(int val) {
            upperBound = Math.max(upperBound, val);
        }

    }

    private Ref data;

    private Position counter;

    public TLVBuffer(String string) {
        this(Utils.parse(string));
    }


    /**
     * Mutable offset; registering it in the shared list lets expand move it when bytes are
     * inserted before it.
     */
    public static class Position {

        private int pos;

        public final TLVBuffer buff;

        public Position(TLVBuffer buff, int pos) {
            this.buff = buff;
            this.pos = pos;
        }

        public int pos() {
            return pos;
        }

    }

    private ArrayList<Position> pointers = new ArrayList<Position>();

    public final Position createPosition() {
        return createPosition(getPos());
    }

    public final Position createPosition(int pos) {
        Position retVal = new Position(this, pos);
        pointers.add(retVal);
        return retVal;
    }

    /**
     * Optimization for the same buffer
     *
     * @param parent
     * @param start
     * @param end
     * @throws EncodingException
     */
    private TLVBuffer(TLVBuffer parent, Position start, Position end) throws EncodingException {
        this.data = parent.data;
        this.start = start;
        this.end = end;
        this.pointers = parent.pointers;
        // The child's counter starts at the parent's current position, so that position must lie
        // within start..end or this throws.
        check(parent.getPos());
        counter = createPosition(parent.getPos());
    }

    private Position start;

    private Position end;


    public TLVBuffer(byte[] data, int start, int length) {
        this.data = new Ref(data, data.length);
        this.start = createPosition(start);
        this.end = createPosition(start + length);
        this.counter = createPosition(start);
    }

    public byte[] getBuffer() {
        return data.ref;
    }

    public int getPos() {
        return counter.pos;
    }

    public int start() {
        return start.pos;
    }

    public int end() {
        return end.pos;
    }

    public void reset() throws EncodingException {
        setPosTo(start());
    }


    public TLVBuffer(int size) {
        this(new byte[size], 0, size);
    }

    public TLVBuffer(byte[] data) {
        this(data, 0, data.length);
    }

    public TLVBuffer createChild(Position start, int length) throws EncodingException {
        TLVBuffer retVal = new TLVBuffer(this, start, createPosition(start.pos + length));
        // The parent moves past the reserved block, so its next write lands after the child. For
        // example, a parent at 5 with length 1 gives a child 5..6 and leaves the parent at 6.
        counter.pos = retVal.end();
        return retVal;
    }

    /**
     * This method creates a shared block MUST not called for the same
     * position of the same block more than once
     *
     * @param start
     * @throws EncodingException
     */
    public TLVBuffer createSharedBlock(Position start) throws EncodingException {
        // A block starting at this buffer's own start is this buffer itself. Otherwise the new
        // view reuses this end Position and moves with it.
        return start.pos == start() ? this : new TLVBuffer(this, start, end);
    }


    public TLVBuffer createChild(int length) throws EncodingException {
        return createChild(createPosition(), length);
    }

    public void guarantee(int upperPos) {
        data.setPos(upperPos);
        if (upperPos <= data.ref.length) {
            return;
        }
        // Grows to the larger of 1.5 times the size or the request plus 128. For example, an
        // 8-byte array asked for 9 becomes 137 bytes.
        int newLength = Math.max((int) (data.ref.length * 1.5), upperPos + 128);
        byte[] increased = new byte[newLength];
        System.arraycopy(data.ref, 0, increased, 0, data.ref.length);
        this.data.ref = increased;
    }

    public int write(int b) {
        // Writes are not checked against end; they only make sure the array is large enough.
        guarantee(counter.pos + 1);
        data.ref[counter.pos++] = (byte) b;
        return counter.pos;
    }

    public int write(byte[] data) {
        return write(data, 0, data.length);
    }

    public int write(byte[] data, int offset, int length) {
        guarantee(counter.pos + length);
        System.arraycopy(data, offset, this.data.ref, counter.pos, length);
        counter.pos += length;
        return counter.pos;
    }

    public int write(long data, int len) {
        guarantee(counter.pos + len);
        // Stores the low len bytes big-endian, filling from the last byte back. For example,
        // 0x01020304 with len 4 gives 01 02 03 04, and with len 2 gives 03 04.
        for (int i = len - 1; i >= 0; i--) {
            this.data.ref[counter.pos + i] = (byte) data;
            data >>= 8;
        }
        counter.pos += len;
        return counter.pos;
    }

    public int skip(int len) throws EncodingException {
        guarantee(getPos() + len);
        check(getPos() + len);
        counter.pos += len;
        return counter.pos;
    }

    private void check(int pos) throws EncodingException {
        // Accepts start to end inclusive, so the counter may stand exactly at end after the last
        // byte.
        if ((pos < start.pos) || (pos > end.pos)) {
            throw new EncodingException(pos + " is not in range from " + start.pos + " inclusive to " + end.pos + " exclusive");
        }
    }

    public void setPosTo(int pos) throws EncodingException {
        check(pos);
        counter.pos = pos;
    }

    public void expand(int increment) throws EncodingException {
        if (increment < 0) {
            throw new EncodingException("Increment should be positive");
        }
        // Makes room beyond the highest position used, then shifts the bytes from this view's end
        // toward the array's end.
        guarantee(data.upperBound + increment);
        int at = end.pos;

        System.arraycopy(data.ref, at, data.ref, at + increment, data.ref.length - at - increment);
        // Every Position at or past the old end moves, including this end and the parent's
        // counter. For example, a length block 1..2 followed by data up to 200, expanded by 1,
        // becomes 1..3 with the data at 3..201.
        for (Position p : pointers) {
            if (p.pos >= at) {
                p.pos += increment;
            }
        }
    }

    public byte[] readArray(int len) throws EncodingException {
        check(getPos() + len);
        byte[] retVal = new byte[len];
        System.arraycopy(data.ref, counter.pos, retVal, 0, len);
        counter.pos += len;
        return retVal;
    }

    public int read() throws EncodingException {
        check(getPos() + 1);
        int retVal = (0xff & data.ref[counter.pos++]);
        return retVal;
    }

    public long read(int len) throws EncodingException {
        // The whole range is checked first, so a short buffer throws before any byte is consumed.
        // Bytes combine big-endian, so 01 02 gives 0x0102.
        check(getPos() + len);
        long retVal = 0;
        for (int i = 0; i < len; i++) {
            retVal = (retVal << 8) | read();
        }
        return retVal;
    }

    public int available() {
        return end() - counter.pos;
    }

    @Override
    public String toString() {
        return "TLVBuffer:" + Utils.canonize(data.ref, start(), Math.min(65, end() - start()));
    }

}

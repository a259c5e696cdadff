/*
 * Builds nested TLV data in one growing TLVBuffer. startTag writes a tag byte and reserves a
 * one-byte length block, pushing it on a stack with an optional name. end pops the innermost entry
 * and writes the length of everything written since its block. close ends all open entries, and
 * toByteArray closes them and then copies the bytes written from offset 0.
 */
package com.sun.tck.bvtool.tlv;

import com.sun.tck.me.utils.Utils;

import java.util.ArrayList;

public class TLVEncoder {

    private TLVBuffer out;

    public TLVEncoder(int length) {
        this.out = new TLVBuffer(new byte[length]);
    }


    private static class StackEntry {
        TLVBuffer length;
        String name;

        StackEntry(String name, TLVBuffer length) {
            this.name = name;
            this.length = length;
        }
    }

    private ArrayList<StackEntry> stack = new ArrayList();

    public void startLV(String name) throws EncodingException {
        stack.add(new StackEntry(name, out.createChild(1)));
    }


    public void startTag(int tag) throws EncodingException {
        startTag(tag, null);
    }

    public void startTag(int tag, String name) throws EncodingException {
        out.write(tag);
        startLV(name);
    }

    public void end() throws EncodingException {
        end(null);

    }

    public void end(String name) throws EncodingException {
        if (stack.isEmpty()) {
            throw new EncodingException("Stack is empty.");
        }
        StackEntry entry = stack.get(stack.size() - 1);
        // A null name skips this check; a given name must equal the one the entry was started
        // with.
        if ((name != null) && (!name.equals(entry.name))) {
            throw new EncodingException("Tag mismatch: Expected " + name + " Found " + entry.name);
        }
        stack.remove(stack.size() - 1);
        // Length is the distance from the end of the reserved block to the current position. For
        // example, a block at 1..2 with position 7 gives 5.
        TLVUtils.writeLength(entry.length, out.getPos() - entry.length.end());
    }

    public TLVBuffer out() {
        return out;
    }

    public void close() throws EncodingException {
        // Each end call pops the top entry, so this loop closes entries innermost first.
        for (int i = stack.size() - 1; i >= 0; i--) {
            end(null);
        }
    }

    public byte[] toByteArray() throws EncodingException {
        close();
        byte[] retVal = new byte[out.getPos()];
        System.arraycopy(out.getBuffer(), 0, retVal, 0, retVal.length);
        return retVal;
    }

    @Override
    public String toString() {
        return "(TLVEncoder isFinalized=" + stack.isEmpty() + " data=" + Utils.canonize(out.getBuffer(), 0, out.getPos()) + ')';
    }

    public static void main(String[] args) throws Exception {
        // The nested writes outgrow these initial 8 bytes, so the buffer enlarges while encoding.
        TLVEncoder out = new TLVEncoder(8);
        out.startTag(0xf1);
        out.startTag(0xf2);
        out.out().write(0x01020304L, 4);
        out.startTag(0xe2);
        out.out().write(0x01020304L, 4);
        out.out().write(0x05);
        out.end();
        out.end();
        out.startLV(null);
        out.out().write(0x1112131415L, 5);
        out.end();
        out.startTag(0xf3);
        out.out().write(new byte[]{0x21, 0x22, 0x23, 0x24});
        out.end();
        out.end();
        System.out.println(Utils.canonize(out.toByteArray()));
    }

}

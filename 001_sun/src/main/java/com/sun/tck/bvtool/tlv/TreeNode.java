package com.sun.tck.bvtool.tlv;

import com.sun.tck.me.utils.Utils;

import java.util.Collections;
import java.util.Map;

/**
 * A node of a decoded or built tree: named children and a value. Both TLV layers (tlv and
 * etsi.tlv) share it.
 */
public interface TreeNode {

    Map<String, ? extends TreeNode> childNodes();

    Object value();

    /**
     * A leaf of raw bytes, written as they are when the tree is encoded.
     */
    public static class Data implements TreeNode, Encodable, com.sun.tck.bvtool.etsi.tlv.Encodable {

        private final String name;
        private final byte[] data;

        public Data(String name, byte[] data, int offset, int length) {
            this.name = name;
            this.data = new byte[length];
            System.arraycopy(data, offset, this.data, 0, length);
        }

        public Data(String name, byte[] data) {
            this(name, data, 0, data.length);
        }

        /**
         * A single byte: the low eight bits of value.
         */
        public Data(String name, int value) {
            this(name, new byte[]{(byte) value});
        }

        public Map<String, ? extends TreeNode> childNodes() {
            return Collections.emptyMap();
        }

        public Object value() {
            return data;
        }

        public void encode(TLVBuffer buff) {
            buff.write(data);
        }

        public void encode(com.sun.tck.bvtool.etsi.tlv.TLVBuffer buff) {
            buff.write(data);
        }

        @Override
        public String toString() {
            return name + "=0x" + Utils.canonize(data);
        }
    }

    /**
     * A leaf holding any object, such as a name looked up for a code.
     */
    public static class Value implements TreeNode {

        private final String name;
        private final Object value;

        public Value(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public Map<String, ? extends TreeNode> childNodes() {
            return Collections.emptyMap();
        }

        public Object value() {
            return value;
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }
}

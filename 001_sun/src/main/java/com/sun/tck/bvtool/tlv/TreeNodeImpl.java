package com.sun.tck.bvtool.tlv;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node with named children kept in the order they were added; the base of the TLV classes of
 * both layers (tlv and etsi.tlv).
 */
public class TreeNodeImpl implements TreeNode {

    private final Object value;
    private final String label;
    private final LinkedHashMap<String, TreeNode> children = new LinkedHashMap<String, TreeNode>();

    public TreeNodeImpl(Object value, String label) {
        this.value = value;
        this.label = label;
    }

    public Map<String, TreeNode> childNodes() {
        return children;
    }

    public Object value() {
        return value;
    }

    /**
     * A child added under a name already present replaces it; a null name adds it under its
     * position, e.g. "#3".
     */
    public void add(String name, TreeNode node) {
        children.put(name == null ? "#" + children.size() : name, node);
    }

    public void add(TreeNode node) {
        add(null, node);
    }

    public void addByte(String name, int byteValue) {
        add(name, new TreeNode.Data(name, byteValue));
    }

    /**
     * Follows a path of child names separated by '/', e.g. "SMS-TPDU/response", and gives the
     * value of the node found there, or null when a name is missing.
     */
    public Object get(String path) {
        TreeNode node = this;
        for (String name : path.split("/")) {
            node = node.childNodes().get(name);
            if (node == null) {
                return null;
            }
        }
        return node.value();
    }

    protected StringBuffer toStringHeader() {
        return new StringBuffer(label).append('{');
    }

    @Override
    public String toString() {
        StringBuffer out = new StringBuffer();
        print(out, "");
        return out.toString();
    }

    private void print(StringBuffer out, String indent) {
        out.append(toStringHeader());
        String inner = indent + "    ";
        for (Map.Entry<String, TreeNode> child : children.entrySet()) {
            TreeNode node = child.getValue();
            out.append('\n').append(inner);
            // Data and Value show their own name
            if (!(node instanceof TreeNode.Data || node instanceof TreeNode.Value)) {
                out.append(child.getKey()).append('=');
            }
            if (node instanceof TreeNodeImpl) {
                ((TreeNodeImpl) node).print(out, inner);
            } else {
                out.append(String.valueOf(node).replace("\n", "\n" + inner));
            }
        }
        out.append(children.isEmpty() ? "" : "\n" + indent).append('}');
    }
}

/*
 * One call-graph edge, identified by its caller node, callee node and line. Count and value are
 * mutable totals set after construction and left out of equality.
 */
package com.zendeno.integrations.data;

import com.zendeno.integrations.commands.Serialize;

/**
 * The calls from one method of a call graph to another at one line; equal edges are the same
 * caller, callee and line.
 */
@Serialize
public class MethodEdge<T> {
    @Serialize
    private MethodNode<T> parent;
    @Serialize
    private MethodNode<T> child;
    @Serialize
    private short lineNumber;
    @Serialize
    private int count;
    @Serialize
    private long value;

    /**
     * Leaves both nodes null and every number zero.
     */
    private MethodEdge() {
    }

    public MethodEdge(MethodNode<T> parent, MethodNode<T> child, short lineNumber) {
        this.parent = parent;
        this.child = child;
        this.lineNumber = lineNumber;
    }

    public MethodNode<T> getParent() {
        return parent;
    }

    public MethodNode<T> getChild() {
        return child;
    }

    public short getLineNumber() {
        return lineNumber;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MethodEdge)) {
            return false;
        }
        MethodEdge<?> other = (MethodEdge<?>)o;
        // Compares nodes by identity, not equals. Two edges between equal but distinct node
        // objects therefore differ, and edges that differ only in count or value are equal.
        return parent == other.parent && child == other.child && lineNumber == other.lineNumber;
    }

    @Override
    public int hashCode() {
        return (System.identityHashCode(parent) * 31 + System.identityHashCode(child)) * 31 + lineNumber;
    }
}

package com.zendeno.integrations.data;

import com.zendeno.integrations.commands.MethodDescField;
import com.zendeno.integrations.commands.Serialize;

/**
 * A method of a call graph with the totals of all its calls.
 *
 * @param <T> the method type: the profiler's own, or the descriptor on the IDE side
 */
@Serialize
public class MethodNode<T> {
    @Serialize
    @MethodDescField
    private T method;
    @Serialize
    private long value;
    @Serialize
    private int count;
    @Serialize
    private long selfValue;

    private MethodNode() {
    }

    public MethodNode(T method) {
        this.method = method;
    }

    public T getMethod() {
        return method;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getSelfValue() {
        return selfValue;
    }

    public void setSelfValue(long selfValue) {
        this.selfValue = selfValue;
    }
}

/*
 * Base for chaining tree builders. It owns the NodeMerger and the detail and line flags that
 * subclasses read, and every setter returns this cast to T.
 */
package com.zendeno.core.calltree;

public abstract class BuilderBase<T extends BuilderBase> extends Configurable<T> {
    protected final NodeMerger collector = new NodeMerger();
    protected boolean includeDetails = true;
    protected boolean includeLines = true;

    public T setMapping(Recorder mapping) {
        collector.setMapper(mapping);
        return (T) this;
    }

    public T setIncludeDetails(boolean includeDetails) {
        this.includeDetails = includeDetails;
        return (T) this;
    }

    public T setIncludeLines(boolean includeLines) {
        this.includeLines = includeLines;
        return (T) this;
    }
}

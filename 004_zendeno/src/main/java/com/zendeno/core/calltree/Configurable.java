/*
 * Keeps a Recorder, starting as the no-op Recorder.EMPTY, and its setter returns this cast to T
 * for chaining.
 */
package com.zendeno.core.calltree;

public class Configurable<T extends Configurable> {
    protected Recorder mapper = Recorder.EMPTY;

    public T setMapper(Recorder mapper) {
        this.mapper = mapper;
        return (T) this;
    }

    public Recorder getMapper() {
        return mapper;
    }
}

/*
 * Holds optional heap dump settings, where a null field means the caller left that setting unset.
 * write stores all six as booleans and fills unset ones with fixed defaults. matches reads them
 * back in the same order and tests them against a requested options object, so both methods must
 * keep that order. A setting left unset in the request accepts any stored value.
 */
package com.zendeno.core.heapdump;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class HeapDumpOptions {

    /**
     * Each option is wrapped in BooleanOption so that null can mean unset, which a plain boolean
     * cannot express.
     */
    private BooleanOption gc;
    private BooleanOption calculateRetainedSizes;
    private BooleanOption retainSoftReferences;
    private BooleanOption retainWeakReferences;
    private BooleanOption retainPhantomReferences;
    private BooleanOption retainFinalizerReferences;

    /**
     * Setters return this so calls can be chained.
     */
    public HeapDumpOptions setGc(boolean gc) {
        this.gc = new BooleanOption(gc);
        return this;
    }

    public HeapDumpOptions setCalculateRetainedSizes(boolean calculateRetainedSizes) {
        this.calculateRetainedSizes = new BooleanOption(calculateRetainedSizes);
        return this;
    }

    public HeapDumpOptions setRetainSoftReferences(boolean retainSoftReferences) {
        this.retainSoftReferences = new BooleanOption(retainSoftReferences);
        return this;
    }

    public HeapDumpOptions setRetainWeakReferences(boolean retainWeakReferences) {
        this.retainWeakReferences = new BooleanOption(retainWeakReferences);
        return this;
    }

    public HeapDumpOptions setRetainPhantomReferences(boolean retainPhantomReferences) {
        this.retainPhantomReferences = new BooleanOption(retainPhantomReferences);
        return this;
    }

    public HeapDumpOptions setRetainFinalizerReferences(boolean retainFinalizerReferences) {
        this.retainFinalizerReferences = new BooleanOption(retainFinalizerReferences);
        return this;
    }

    public BooleanOption getGc() {
        return gc;
    }

    public BooleanOption getRetainSoftReferences() {
        return retainSoftReferences;
    }

    public BooleanOption getRetainWeakReferences() {
        return retainWeakReferences;
    }

    public BooleanOption getRetainPhantomReferences() {
        return retainPhantomReferences;
    }

    public BooleanOption getRetainFinalizerReferences() {
        return retainFinalizerReferences;
    }

    public BooleanOption getCalculateRetainedSizes() {
        return calculateRetainedSizes;
    }

    /**
     * Writes in the order gc, soft, weak, phantom, finalizer, retained sizes, which differs from
     * the declaration order; matches reads in exactly this order. Unset values become true for gc,
     * soft references and retained sizes, and false for weak, phantom and finalizer references.
     */
    public void write(DataOutput dataOutput) throws IOException {
        dataOutput.writeBoolean(gc != null ? gc.getValue() : true);
        dataOutput.writeBoolean(retainSoftReferences != null ? retainSoftReferences.getValue() : true);
        dataOutput.writeBoolean(retainWeakReferences != null ? retainWeakReferences.getValue() : false);
        dataOutput.writeBoolean(retainPhantomReferences != null ? retainPhantomReferences.getValue() : false);
        dataOutput.writeBoolean(retainFinalizerReferences != null ? retainFinalizerReferences.getValue() : false);
        dataOutput.writeBoolean(calculateRetainedSizes != null ? calculateRetainedSizes.getValue() : true);
    }

    /**
     * All six booleans are read before any check, so the input always ends up past this block.
     * Example: a requested gc of false against a stored true returns false; a request with nothing
     * set returns true.
     */
    public static boolean matches(DataInput dataInput, HeapDumpOptions heapDumpOptions) throws IOException {
        boolean gc = dataInput.readBoolean();
        boolean retainSoftReferences = dataInput.readBoolean();
        boolean retainWeakReferences = dataInput.readBoolean();
        boolean retainPhantomReferences = dataInput.readBoolean();
        boolean retainFinalizerReferences = dataInput.readBoolean();
        boolean calculateRetainedSizes = dataInput.readBoolean();

        if (heapDumpOptions.gc != null) {
            if (heapDumpOptions.gc.getValue() != gc) {
                return false;
            }
        }

        if (heapDumpOptions.retainSoftReferences != null) {
            if (heapDumpOptions.retainSoftReferences.getValue() != retainSoftReferences) {
                return false;
            }
        }

        if (heapDumpOptions.retainWeakReferences != null) {
            if (heapDumpOptions.retainWeakReferences.getValue() != retainWeakReferences) {
                return false;
            }
        }

        if (heapDumpOptions.retainPhantomReferences != null) {
            if (heapDumpOptions.retainPhantomReferences.getValue() != retainPhantomReferences) {
                return false;
            }
        }

        if (heapDumpOptions.retainFinalizerReferences != null) {
            if (heapDumpOptions.retainFinalizerReferences.getValue() != retainFinalizerReferences) {
                return false;
            }
        }

        // This check is one-sided. A request for retained sizes needs a stored true, while a
        // request with false accepts a stored true or false.
        if (heapDumpOptions.calculateRetainedSizes != null) {
            if (heapDumpOptions.calculateRetainedSizes.getValue() && !calculateRetainedSizes) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        return "HeapDumpOptions{" +
                "gc=" + gc +
                ", calculateRetainedSizes=" + calculateRetainedSizes +
                ", retainSoftReferences=" + retainSoftReferences +
                ", retainWeakReferences=" + retainWeakReferences +
                ", retainPhantomReferences=" + retainPhantomReferences +
                ", retainFinalizerReferences=" + retainFinalizerReferences +
                '}';
    }

    /**
     * Boxed flag whose toString prints just true or false, so the options' toString shows null for
     * unset fields.
     */
    public static class BooleanOption {

        private boolean value;

        public BooleanOption(boolean value) {
            this.value = value;
        }

        public boolean getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }
}

/*
 * Stand-in for the test harness (not available here): decides which tests a run takes.
 */
package com.sun.javatest;

public abstract class TestFilter {
    public static class Fault extends Exception {
        public Fault(String msg) {
            super(msg);
        }
    }

    /** Told of each test that a filter refuses. */
    public interface Observer {
        void rejected(TestDescription td, TestFilter f);
    }

    public abstract boolean accepts(TestDescription td) throws Fault;

    public boolean accepts(TestDescription td, Observer o) throws Fault {
        boolean ok = accepts(td);
        if (!ok && o != null) {
            o.rejected(td, this);
        }
        return ok;
    }

    public abstract String getName();

    public abstract String getDescription();

    public abstract String getReason();
}

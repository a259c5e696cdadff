package com.zendeno.core.commands.data;

/**
 * The threads of the profiled JVM as the thread selectors list them.
 */
public class ThreadState {
    /**
     * One entry of a thread selector: a single thread, or an aggregate such as a thread group or
     * all threads.
     */
    public static class Entry {
        private final String name;
        private final boolean aggregate;

        public Entry(String name, boolean aggregate) {
            this.name = name;
            this.aggregate = aggregate;
        }

        public boolean isAggregate() {
            return aggregate;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

/*
 * The settings that a call graph was built with, sent back together with the graph. The abstract
 * base has no members. Its subclasses describe a CPU graph (instrumentation mode, thread status,
 * thread selection, root methods, filter text and removals), an allocation graph (liveness and
 * class selection) or a probe graph (probe name and thread status).
 */
package com.zendeno.integrations.commands;

import com.zendeno.integrations.data.MethodDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings a call graph was built with, sent back with it.
 */
@Serialize
public abstract class GraphConfiguration {

    /**
     * A graph of CPU data.
     */
    public static class CpuConfiguration extends GraphConfiguration {
        @Serialize
        private boolean dynamicInstrumentation;
        @Serialize
        private ThreadStatus threadStatus;
        @Serialize
        private String threadSelection;
        @Serialize
        private ArrayList<MethodDescriptor> rootMethods;
        @Serialize
        private String filterText;
        @Serialize
        private ArrayList<RemovalEntry> removals;

        /**
         * This constructor sets no field, so rootMethods and removals stay null, unlike with the
         * public constructors.
         */
        private CpuConfiguration() {
        }

        /**
         * Delegates with null lists and an empty filter text, so both lists end up empty.
         */
        public CpuConfiguration(boolean dynamicInstrumentation, ThreadStatus threadStatus, String threadSelection) {
            this(dynamicInstrumentation, threadStatus, threadSelection, null, "", null);
        }

        public CpuConfiguration(boolean dynamicInstrumentation, ThreadStatus threadStatus, String threadSelection,
                List<MethodDescriptor> rootMethods, String filterText, List<RemovalEntry> removals) {
            this.dynamicInstrumentation = dynamicInstrumentation;
            this.threadStatus = threadStatus;
            this.threadSelection = threadSelection;
            // A null list becomes an empty one, and any other list is copied, so later changes by
            // the caller do not show here. The getters return these stored lists themselves, so
            // edits made through the getters change the configuration.
            this.rootMethods = rootMethods == null ? new ArrayList<>() : new ArrayList<>(rootMethods);
            // The filter text is stored as given; a null passed to the full constructor stays
            // null.
            this.filterText = filterText;
            this.removals = removals == null ? new ArrayList<>() : new ArrayList<>(removals);
        }

        public boolean isDynamicInstrumentation() {
            return dynamicInstrumentation;
        }

        public ThreadStatus getThreadStatus() {
            return threadStatus;
        }

        public String getThreadSelection() {
            return threadSelection;
        }

        public List<MethodDescriptor> getRootMethods() {
            return rootMethods;
        }

        public String getFilterText() {
            return filterText;
        }

        public List<RemovalEntry> getRemovals() {
            return removals;
        }
    }

    /**
     * A graph of allocations.
     */
    public static class AllocConfiguration extends GraphConfiguration {
        @Serialize
        private Liveness liveness;
        @Serialize
        private AllocSelection selection;

        private AllocConfiguration() {
        }

        /**
         * The selection is stored as given and may be null. AllocSelection treats null or an empty
         * name as all classes.
         */
        public AllocConfiguration(Liveness liveness, AllocSelection selection) {
            this.liveness = liveness;
            this.selection = selection;
        }

        public Liveness getLiveness() {
            return liveness;
        }

        public AllocSelection getSelection() {
            return selection;
        }
    }

    /**
     * A graph of a probe's payloads.
     */
    public static class ProbeConfiguration extends GraphConfiguration {
        @Serialize
        private String probeName;
        @Serialize
        private ThreadStatus threadStatus;

        private ProbeConfiguration() {
        }

        /**
         * Both values are stored as given, with no check for null.
         */
        public ProbeConfiguration(String probeName, ThreadStatus threadStatus) {
            this.probeName = probeName;
            this.threadStatus = threadStatus;
        }

        public String getProbeName() {
            return probeName;
        }

        public ThreadStatus getThreadStatus() {
            return threadStatus;
        }
    }
}

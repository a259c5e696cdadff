/*
 * Rebuilds a call tree so that it keeps only nodes whose methods resolve to a kept profiling mode.
 * Each dropped node is folded into the nearest kept node above it. transform may aggregate the
 * tree before and after the pass, and it can pass node mappings on to the caller's recorder. The
 * visitor walks the source depth-first: visitNode pushes one VisitFrame per node and may move
 * currentNode into the result, and leaveNode pops the frame and restores it. Per-key MethodState
 * values are resolved once from the SourceMap's method map and then cached; they combine
 * class-name lookups with the configured filters and the caller and callee class filters.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.util.ClassMatching;
import com.zendeno.agent.util.collection.NodeStack;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.ClassFilter;
import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.ClassKind;
import com.zendeno.core.calltree2.MatchMode;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.core.calltree2.ProfilingMode;
import com.zendeno.core.data.model.SourceMap;
import com.zendeno.core.util.NodeVisitor;
import com.zendeno.core.util.collections.cache.CacheMap;
import com.zendeno.core.util.collections.cache.SimpleCacheMap;

import java.util.Map;

public class ProfiledTreeVisitor extends NodeVisitor {
    /**
     * classify treats a method with this name and the signature below as PROFILED, without a class
     * lookup.
     */
    private static final String JSP_SERVICE_METHOD = "_jspService";
    private static final String JSP_SERVICE_SIGNATURE = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
    /**
     * Only class kinds whose level is below this value are matched against the caller and callee
     * filters by class name.
     */
    private static final int MAX_CLASS_KIND = 50;
    private final boolean strictMode;
    private final MatchMode classMatchMode;
    private final Iterable<? extends ProfilingMode.Filter> filters;
    private CallNode currentNode;
    private final CallNode rootNode;
    private final ClassFilter callerFilter;
    private final ClassFilter calleeFilter;
    private final SourceMap sourceMap;
    private final Recorder mapping;
    private final boolean copyValues;
    private final boolean mergeAll;
    /**
     * Holds one frame per node on the current source path; visitNode pushes and leaveNode pops, so
     * calls must stay paired.
     */
    private NodeStack<VisitFrame> frames = new NodeStack<VisitFrame>();
    private CacheMap<MethodState> stateCache = new SimpleCacheMap<MethodState>();
    /**
     * The first node visited is the source root. It gets an all-PROFILED frame and is neither
     * merged nor recorded, since the result root already stands for it.
     */
    private boolean firstVisit = true;

    public static CallNode transform(CallNode aNode, SourceMap aSourceMap, boolean aStrict,
                                     MatchMode aClassMatchMode, Iterable<? extends ProfilingMode.Filter> aFilters,
                                     ClassFilter aCallerFilter, ClassFilter aCalleeFilter, Recorder aMapping,
                                     boolean aCopyValues, boolean aMergeAll) {
        Recorder step1Mapping = Recorder.EMPTY;
        Recorder mapping = aMapping;
        Recorder step2Mapping = Recorder.EMPTY;
        // With mergeAll, the source is aggregated first. A non-EMPTY caller recorder is replaced
        // by three byParent recorders, one per step, and these are combined at the end.
        if (aMergeAll) {
            if (aMapping != Recorder.EMPTY) {
                step1Mapping = Recorder.byParent();
                step2Mapping = Recorder.byParent();
                mapping = Recorder.byParent();
            }
            aNode = TreeOps.aggregateTree(aNode, step1Mapping, false);
        }
        // The result root copies the source root's key and line; all kept nodes are merged beneath
        // it.
        CallNode result = aNode.createNode(aNode.getKey(), aNode.getLineNumber());
        aNode.visit(new ProfiledTreeVisitor(aSourceMap, aStrict, aClassMatchMode, aFilters, result,
            aCallerFilter, aCalleeFilter, mapping, aCopyValues, aMergeAll));
        if (aMergeAll) {
            result = TreeOps.aggregateTree(result, step2Mapping, true);
            if (aMapping != Recorder.EMPTY) {
                // The recorders are passed to combine in the reverse order of the steps that
                // filled them.
                final Recorder combined = Recorder.combine(step2Mapping, mapping, step1Mapping);
                result.visit(new NodeVisitor() {
                    @Override
                    public void postVisit(Object aObj) {
                        mapChildren((CallNode) aObj);
                    }

                    // For each node of the final tree, records into the caller's recorder every
                    // source node that the combined recorder lists for it.
                    public void mapChildren(CallNode aNode) {
                        for (CallNode child : combined.childrenOf(aNode)) {
                            aMapping.record(child, aNode);
                        }
                    }
                });
            }
        }
        return result;
    }

    private ProfiledTreeVisitor(SourceMap aSourceMap, boolean aStrict, MatchMode aClassMatchMode,
                                Iterable<? extends ProfilingMode.Filter> aFilters,
                                CallNode aRoot, ClassFilter aCallerFilter, ClassFilter aCalleeFilter,
                                Recorder aMapping, boolean aCopyValues, boolean aMergeAll) {
        strictMode = aStrict;
        classMatchMode = aClassMatchMode;
        filters = aFilters;
        currentNode = aRoot;
        rootNode = aRoot;
        callerFilter = aCallerFilter;
        calleeFilter = aCalleeFilter;
        sourceMap = aSourceMap;
        mapping = aMapping;
        copyValues = aCopyValues;
        mergeAll = aMergeAll;
    }

    /**
     * Decides whether a node is kept. A kept node is merged under currentNode, which then moves to
     * the merged node. A dropped node is only added as a source to the current kept node. Always
     * returns true, so every subtree is visited.
     */
    public boolean visitNode(CallNode aNode) {
        VisitFrame frame;
        if (firstVisit) {
            firstVisit = false;
            frame = new VisitFrame(new MethodState(null, ProfilingMode.PROFILED, ProfilingMode.PROFILED, ProfilingMode.PROFILED), null);
        } else {
            MethodState parentState = frames.isEmpty() ? null : frames.peek().state;
            MethodState state = stateFor(aNode.getKey());
            // A COMPACT node may be kept only under a parent whose method result state is
            // PROFILED. If the parent's class is a payload kind, the parent's method name must
            // also start with "R1:" or "C1:". A parent without method info leaves this true.
            boolean countFriendly = true;
            if (parentState != null && parentState.method != null) {
                MethodInfo methodInfo = parentState.method;
                if (parentState.resultState != ProfilingMode.PROFILED) {
                    countFriendly = false;
                } else if (methodInfo.getClassInfo() != null) {
                    if (methodInfo.getClassInfo().getKind() == ClassKind.PAYLOAD_CLASS) {
                        if (methodInfo.getMethodName() == null || (!methodInfo.getMethodName().startsWith("R1:") && !methodInfo.getMethodName().startsWith("C1:"))) {
                            countFriendly = false;
                        }
                    } else if (isPayloadKind(methodInfo.getClassInfo().getKind())) {
                        countFriendly = false;
                    }
                }
            }
            // Reserved line numbers select the compact mode of the method state; all other lines
            // select the profiled mode.
            ProfilingMode mode = state.resolve(aNode.getLineNumber());
            boolean shouldProfile = mode == ProfilingMode.PROFILED || mode == ProfilingMode.COMPACT && countFriendly;
            if (shouldProfile) {
                // Under a parent without method info, such as the root or an unknown key, a
                // COMPACT node is kept only if some descendant resolves to PROFILED.
                shouldProfile = parentState != null && parentState.method != null || mode == ProfilingMode.PROFILED || hasProfiledDescendant(aNode, false);
            }
            // With mergeAll, a node that has no children, or has more hits or value than its
            // children add up to, is kept in any case.
            if (!shouldProfile && mergeAll && isLeafCandidate(aNode)) {
                shouldProfile = true;
            }
            if (shouldProfile) {
                // The frame stores the node being left, so leaveNode can restore it after this
                // subtree.
                frame = new VisitFrame(state, currentNode);
                currentNode = currentNode.mergeNode(aNode, false);
            } else {
                // Dropped nodes directly under the result root add nothing to it. Elsewhere the
                // kept node also takes their value and hit count when copyValues is set.
                if (currentNode != rootNode) {
                    currentNode.addSource(aNode);
                    if (copyValues) {
                        currentNode.addValueAndCount(aNode.getValue(), aNode.getHitCount());
                    }
                }
                frame = new VisitFrame(state, null);
            }
            // Records each non-first source node against the result node it was merged into or
            // folded into.
            mapping.record(aNode, currentNode);
        }
        frames.push(frame);
        return true;
    }

    /**
     * Example: a node with 10 hits whose children add up to 7 hits qualifies, because 3 hits are
     * its own.
     */
    private static boolean isLeafCandidate(CallNode aNode) {
        return aNode.getChildCount() == 0 || aNode.getHitCount() > aNode.sumChildHitCounts() || aNode.getValue() > aNode.sumChildValues();
    }

    /**
     * Searches depth-first. Once a node on the searched path resolves to PROFILED, everything
     * below it counts as profiled, and the first such node with method info ends the search with
     * true. Nodes with unknown keys never satisfy this themselves.
     */
    private boolean hasProfiledDescendant(CallNode aNode, boolean aParentProfiled) {
        if (aNode != null) {
            for (int i = 0; i < aNode.getChildCount(); i++) {
                CallNode child = aNode.getChild(i);
                MethodState childState = stateFor(child.getKey());
                boolean profiled = aParentProfiled || childState.resolve(child.getLineNumber()) == ProfilingMode.PROFILED;
                if (childState.method != null && profiled || hasProfiledDescendant(child, profiled)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds and caches three modes per key. The segment mode serves ordinary lines and the
     * exact-class variant serves reserved lines; both come from resolve. The proxy-checked mode is
     * read from a parent's frame to decide countFriendly. Keys missing from the method map get
     * all-PROFILED modes and no method info.
     */
    private MethodState stateFor(Long aKey) {
        MethodState state = stateCache.get(aKey.longValue());
        if (state == null) {
            Map map = sourceMap.getMethodMap();
            MethodInfo methodInfo = map == null ? null : (MethodInfo) map.get(aKey);
            if (methodInfo != null) {
                ProfilingMode segment = resolveKind(methodInfo, false, false, true, strictMode, false);
                ProfilingMode mode = resolveKind(methodInfo, false, false, true, strictMode, true);
                ProfilingMode method = resolveKind(methodInfo, false, true, true, strictMode, false);
                state = new MethodState(methodInfo, segment, mode, method);
            } else {
                state = new MethodState(null, ProfilingMode.PROFILED, ProfilingMode.PROFILED, ProfilingMode.PROFILED);
            }
            stateCache.put(aKey.longValue(), state);
        }
        return state;
    }

    public void leaveNode(CallNode aNode) {
        VisitFrame frame = frames.pop();
        if (frame.node != null) {
            currentNode = frame.node;
        }
    }

    /**
     * Filters can override the class-based mode, but an IGNORED result from classify is returned
     * unchanged. When both aExactClass and aJsp are set, the class-based mode is raised to
     * PROFILED before the filters apply.
     */
    private ProfilingMode resolveKind(MethodInfo aMethod, boolean aTopLevel, boolean aCheckProxy,
                                      boolean aCheckInit, boolean aJsp, boolean aExactClass) {
        ProfilingMode mode = classify(aMethod, aTopLevel, aCheckProxy, aCheckInit, aJsp);
        if (mode != ProfilingMode.IGNORED) {
            if (aExactClass && aJsp) {
                mode = ProfilingMode.PROFILED;
            }
            ProfilingMode filterMode = classifyMethod(aMethod);
            if (filterMode != ProfilingMode.PROFILED) {
                if (filterMode == ProfilingMode.PROFILED_VIEW_FILTER_EXPLICIT) {
                    mode = ProfilingMode.PROFILED;
                } else {
                    mode = filterMode;
                }
            }
        }
        return mode;
    }

    /**
     * An IGNORED caller result wins outright. Otherwise any callee result other than PROFILED
     * replaces it.
     */
    private ProfilingMode classifyMethod(MethodInfo aMethod) {
        ProfilingMode callerMode = matchFilter(aMethod, callerFilter);
        if (callerMode != ProfilingMode.IGNORED) {
            ProfilingMode calleeMode = matchFilter(aMethod, calleeFilter);
            if (calleeMode != ProfilingMode.PROFILED) {
                callerMode = calleeMode;
            }
        }
        return callerMode;
    }

    /**
     * Matches by class name for kinds below MAX_CLASS_KIND and by method name for cumulation
     * classes. Any other case, or a missing filter or method, yields PROFILED.
     */
    private ProfilingMode matchFilter(MethodInfo aMethod, ClassFilter aFilter) {
        if (aFilter != null && aMethod != null) {
            ClassInfo classInfo = aMethod.getClassInfo();
            String target = null;
            if (classInfo != null && classInfo.getKind().level() < MAX_CLASS_KIND) {
                target = classInfo.getName();
            } else if (classInfo != null && classInfo.getKind() == ClassKind.CUMULATION_CLASS) {
                target = aMethod.getMethodName();
            }
            if (target != null) {
                return ProfilingMode.lookup(aFilter.getPackages(), target, MatchMode.NONE,
                    new ClassMatching.ClassMatcher(aFilter.getMatchers(), false), true);
            }
        }
        return ProfilingMode.PROFILED;
    }

    /**
     * Missing class info, and the proxy, JSP and payload checks, give COMPACT directly. The
     * remaining methods are looked up by method name for cumulation classes and by class name for
     * ordinary classes; payload and split-unfiltered kinds are PROFILED. Below the top level, a
     * class matched hierarchically but not by the plain lookup falls back to COMPACT, unless the
     * method is abstract or the class is hidden. stateFor always passes aTopLevel false and
     * aCheckInit true.
     */
    private ProfilingMode classify(MethodInfo aMethod, boolean aTopLevel, boolean aCheckProxy,
                                   boolean aCheckInit, boolean aJsp) {
        if (aMethod == null || aMethod.getClassInfo() == null) {
            return ProfilingMode.COMPACT;
        }
        ClassInfo classInfo = aMethod.getClassInfo();
        if (aCheckProxy && (isProxyClass(classInfo.getName()) || (aJsp && classInfo.getKind() == ClassKind.JSP)
                || !isC1Payload(aMethod) && isPayloadKind(classInfo.getKind()))) {
            return ProfilingMode.COMPACT;
        }
        if (aCheckInit && isProxyClass(classInfo.getName()) && (!classInfo.isHidden()
                || aMethod.getMethodName() == null || aMethod.getMethodName().startsWith("<"))) {
            return ProfilingMode.COMPACT;
        }
        String methodName = aMethod.getMethodName();
        ProfilingMode mode;
        boolean exactClass;
        if (classInfo.getKind() == ClassKind.CUMULATION_CLASS) {
            mode = lookupKind(methodName, true);
            if (mode == ProfilingMode.PROFILED) {
                exactClass = lookupKind(methodName, false) != ProfilingMode.PROFILED;
            } else {
                exactClass = false;
            }
        } else if (!isPayloadKind(classInfo.getKind()) && classInfo.getKind() != ClassKind.SPLIT_UNFILTERED_CLASS) {
            if (JSP_SERVICE_METHOD.equals(methodName) && JSP_SERVICE_SIGNATURE.equals(aMethod.getMethodSignature())) {
                mode = ProfilingMode.PROFILED;
                exactClass = false;
            } else {
                mode = lookupKind(classInfo.getName(), true);
                if (mode == ProfilingMode.PROFILED) {
                    exactClass = lookupKind(classInfo.getName(), false) != ProfilingMode.PROFILED;
                } else {
                    exactClass = false;
                }
            }
        } else {
            mode = ProfilingMode.PROFILED;
            exactClass = false;
        }
        if (!aTopLevel && mode == ProfilingMode.PROFILED && exactClass && !aMethod.isAbstract() && !classInfo.isHidden()) {
            mode = ProfilingMode.COMPACT;
        }
        return mode;
    }

    private ProfilingMode lookupKind(String aName, boolean aHierarchical) {
        if (aHierarchical) {
            // A name with no dot that starts with '/', or a proxy name, is PROFILED without
            // consulting the filters. Example: "/x" qualifies, while "/a.b" goes to the filter
            // lookup.
            if (aName.indexOf('.') == -1 && aName.indexOf('/') == 0) {
                return ProfilingMode.PROFILED;
            }
            if (isProxyClass(aName)) {
                return ProfilingMode.PROFILED;
            }
        }
        return ProfilingMode.lookup(filters, aName, classMatchMode, ClassMatching.DEFAULT, false);
    }

    private static boolean isProxyClass(String aName) {
        return aName.startsWith("$Proxy") || aName.startsWith("com.sun.proxy.");
    }

    private static boolean isC1Payload(MethodInfo aMethodInfo) {
        String methodName = aMethodInfo.getMethodName();
        return aMethodInfo.getClassInfo().getKind() == ClassKind.PAYLOAD_CLASS && methodName != null
            && methodName.startsWith("C1:") && methodName.charAt(methodName.length() - 1) == '1';
    }

    private static boolean isPayloadKind(ClassKind aKind) {
        return aKind == ClassKind.PAYLOAD_CLASS || aKind == ClassKind.SPLIT_FILTERED_CLASS
            || aKind == ClassKind.SPLIT_JAVA_SCRIPT;
    }

    @Override
    public void postVisit(Object aObj) {
        leaveNode((CallNode) aObj);
    }

    @Override
    public boolean preVisit(Object aObj) {
        return visitNode((CallNode) aObj);
    }

    /**
     * node is the result node to restore on leave. It is null when the visit left currentNode
     * unchanged.
     */
    private static class VisitFrame {
        private final MethodState state;
        CallNode node;

        public VisitFrame(MethodState aState, CallNode aNode) {
            state = aState;
            node = aNode;
        }
    }

    private static class MethodState {
        MethodInfo method;
        private ProfilingMode profiledState;
        private ProfilingMode compactState;
        ProfilingMode resultState;

        public MethodState(MethodInfo aMethod, ProfilingMode aMode1, ProfilingMode aMode2, ProfilingMode aMode3) {
            method = aMethod;
            profiledState = aMode1;
            compactState = aMode2;
            resultState = aMode3;
        }

        /**
         * Picks the compact mode for reserved line numbers and the profiled mode for all other
         * lines.
         */
        public ProfilingMode resolve(short aLine) {
            if (CallNode.isReservedLine(aLine)) {
                return compactState;
            } else {
                return profiledState;
            }
        }
    }
}

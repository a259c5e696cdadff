/*
 * Tracks which source nodes were folded into which built nodes: builders call record while
 * copying, and childrenOf later returns the sources a built node received. The shared no-op
 * instance forgets everything. The factories either keep every pair, keep only the pairs for one
 * node found by a key chain, or link several recorders so a lookup walks through each build stage.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.FrameKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract public class Recorder {

    public abstract void record(CallNode forwardNode, CallNode current);

    public abstract Collection<CallNode> childrenOf(CallNode node);

    public static final Recorder EMPTY = new Recorder() {
        @Override
        public void record(CallNode original, CallNode callbackNode) {
        }

        @Override
        public Collection<CallNode> childrenOf(CallNode node) {
            return Collections.emptyList();
        }
    };

    /**
     * The first recorded target whose ancestors, read upward, match chain from its last key to its
     * first becomes matchNode, provided the node matching the first key has no grandparent. From
     * then on only sources recorded against that exact node are kept. Example: for chain [A, B], a
     * target B whose parent is A is accepted when A has no grandparent.
     */
    public static Recorder matchingChain(final List<FrameKey> chain) {
        return new Recorder() {
            CallNode matchNode;
            List<CallNode> matches = new ArrayList<CallNode>();

            @Override
            public void record(CallNode original, CallNode callbackNode) {
                if (matchNode == null) {
                    int pos = chain.size() - 1;
                    CallNode current = callbackNode;
                    while (pos >= 0) {
                        if (current == null || !current.matchesKey(chain.get(pos))) {
                            break;
                        }
                        --pos;
                        if (pos >= 0) {
                            current = current.getParent();
                        }
                        else {
                            if (current.getParent() != null && current.getParent().getParent() != null) {
                                break;
                            }
                            matchNode = callbackNode;
                        }
                    }
                }
                if (callbackNode == matchNode) {
                    matches.add(original);
                }

            }

            @Override
            public Collection<CallNode> childrenOf(CallNode node) {
                // A null query also returns the stored sources.
                return node == matchNode || node == null ? matches : Collections.<CallNode>emptyList();
            }
        };
    }

    public static Recorder byParent() {
        return new Recorder() {
            Map<CallNode, List<CallNode>> childrenByParent = new HashMap<CallNode, List<CallNode>>();

            @Override
            public void record(CallNode original, CallNode callbackNode) {
                // Sources build up per target in the order record was called.
                List<CallNode> children = childrenByParent.get(callbackNode);
                if (children == null) {
                    children = new ArrayList<CallNode>(1);
                    childrenByParent.put(callbackNode, children);
                }
                children.add(original);
            }

            @Override
            public Collection<CallNode> childrenOf(CallNode node) {
                Collection<CallNode> children = childrenByParent.get(node);
                if (children == null) {
                    children = Collections.emptyList();
                }
                return children;
            }
        };
    }

    /**
     * record reaches only the last recorder, while childrenOf starts at the first and feeds each
     * returned node into the next. For combine(a, b) the answer is the union of b.childrenOf(c)
     * over every c in a.childrenOf(node), with duplicates removed by identity.
     */
    public static Recorder combine(final Recorder... mapper) {
        return new Recorder() {
            @Override
            public void record(CallNode original, CallNode callbackNode) {
                mapper[mapper.length - 1].record(original, callbackNode);
            }

            @Override
            public Collection<CallNode> childrenOf(CallNode node) {
                Set<CallNode> set = Collections.newSetFromMap(new IdentityHashMap<CallNode, Boolean>());
                collect(set, node, 0);
                return set;
            }

            private void collect(Set<CallNode> set, CallNode i, int level) {
                if (level == mapper.length - 1) {
                    set.addAll(mapper[level].childrenOf(i));
                }
                else {
                    for (CallNode child : mapper[level].childrenOf(i)) {
                        collect(set, child, level + 1);
                    }
                }
            }


        };
    }


}

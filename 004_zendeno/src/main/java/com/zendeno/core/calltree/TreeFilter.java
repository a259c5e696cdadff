/*
 * Removes from a call tree the nodes a PathFilter selects, either by key anywhere in the tree or
 * by exact key paths from the root. The removed counts and values are subtracted from the
 * remaining ancestors. buildFilteredRoot first makes a copy that leaves out key-matched subtrees.
 * mergePath then cuts each path's end node from that copy, and removeEmptyNodes prunes the nodes
 * left with no figures. In collect mode the removed source nodes are gathered into a set instead,
 * and the paths are followed in the source tree without changing the copy.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.util.collection.NodeStack;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.calltree2.MethodNode2;
import com.zendeno.core.analysis.filter.PathFilter;
import com.zendeno.core.util.NodeVisitor;
import com.zendeno.core.util.collections.primitive.LongSet;
import com.zendeno.core.util.collections.primitive.LongSetFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TreeFilter {
    public CallNode filterTree(CallNode aRoot, PathFilter aFilter, boolean aCountSamples, boolean aMeasureTime) {
        return applyFilter(aRoot, aFilter, aCountSamples, aMeasureTime, null);
    }

    /**
     * Gathers the subtrees dropped by key during copying plus the end nodes of each path found in
     * the source tree; the returned copy is discarded.
     */
    public java.util.Set<CallNode> collectPaths(CallNode aRoot, PathFilter aFilter) {
        Set<CallNode> paths = new HashSet<CallNode>();
        applyFilter(aRoot, aFilter, true, true, paths);
        return paths;
    }

    private CallNode applyFilter(CallNode aRoot, PathFilter aFilter, boolean aCountSamples,
                                 boolean aMeasureTime, java.util.Set<CallNode> aCollect) {
        // A null tree or a null or empty filter returns the input object unchanged.
        if (aRoot == null || aFilter == null || aFilter.isEmpty()) {
            return aRoot;
        }
        CallNode result = buildFilteredRoot(aRoot, aFilter, aCountSamples, aMeasureTime, aCollect);
        List[] paths = (List[]) aFilter.getPaths().toArray(new List[aFilter.getPaths().size()]);
        for (List path : paths) {
            if (aCollect != null) {
                NodeStack<CallNode> stack = new NodeStack<CallNode>();
                CallNode node = followPath(aRoot, path, stack);
                // An empty path leaves the stack empty and resolves to the root, which is never
                // collected.
                if (!stack.isEmpty() && node != null) {
                    aCollect.add(node);
                }
            } else {
                mergePath(result, path, aCountSamples, aMeasureTime);
            }
        }
        if (aCollect == null) {
            removeEmptyNodes(result);
        }
        return result;
    }

    /**
     * Pushes each node before stepping to its child, so on success the stack holds the path's
     * ancestors, root first. Any missing step returns null.
     */
    private CallNode followPath(CallNode aRoot, List<FrameKey> aPath, NodeStack<CallNode> aStack) {
        CallNode node = aRoot;
        for (FrameKey chunk : aPath) {
            aStack.push(node);
            node = node.findChildByKey(chunk);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    /**
     * Paths are followed in the copy, so a path through a key-filtered node finds nothing.
     * Example: for path [a, b] with b holding 5 hits, b is detached from a, and both the root and
     * a lose 5.
     */
    private void mergePath(CallNode aResult, List<FrameKey> aPath, boolean aCountSamples, boolean aMeasureTime) {
        NodeStack<CallNode> stack = new NodeStack<CallNode>();
        CallNode node = followPath(aResult, aPath, stack);
        if (node != null && !stack.isEmpty()) {
            CallNode parent = stack.peek();
            parent.removeChild(node);
            for (CallNode parentOfNode : stack) {
                if (aCountSamples) {
                    parentOfNode.addCount(-node.getHitCount());
                }
                if (aMeasureTime) {
                    parentOfNode.addValue(-node.getValue());
                }
            }
        }
    }

    // copies the tree without nodes whose keys are filtered; their counts and values are subtracted from the copied ancestors
    private CallNode buildFilteredRoot(final CallNode aRoot, PathFilter aFilter,
                                       final boolean aCountSamples, final boolean aMeasureTime,
                                       final java.util.Set<CallNode> aCollect) {
        final LongSetFilter keyFilter = new LongSetFilter(aFilter.getKeys().toArray(new Long[aFilter.getKeys().size()]));
        final CallNode root = aRoot.createNode(Long.valueOf(0L), (short) 0);
        aRoot.visit(new NodeVisitor() {
            NodeStack<Accumulator> stack = new NodeStack<Accumulator>();

            @Override
            public boolean preVisit(Object aObj) {
                return enter((CallNode) aObj);
            }

            @Override
            public void postVisit(Object aObj) {
                leave((CallNode) aObj);
            }

            // Maps the first node to the copy root. Other nodes with unfiltered keys are copied
            // under the top accumulator's node. A filtered node is not descended into, and its
            // hits and value go to the parent's accumulator.
            public boolean enter(CallNode aNode) {
                CallNode copy = null;
                if (stack.isEmpty()) {
                    copy = root;
                } else {
                    if (aNode != null && !((LongSet) keyFilter).contains(aNode.getKey().longValue())) {
                        copy = aNode.createNode(aNode.getKey(), aNode.getLineNumber());
                        stack.peek().node.addChild(copy);
                    }
                }
                if (copy != null) {
                    if (aNode != null) {
                        copy.accumulate(aNode);
                    }
                    stack.push(new Accumulator(copy));
                    return true;
                } else {
                    if (aNode != null) {
                        if (aCollect != null) {
                            aCollect.add(aNode);
                        }
                        if (!stack.isEmpty()) {
                            stack.peek().accumulate(aNode, aCountSamples, aMeasureTime);
                        }
                    }
                    return false;
                }
            }

            public void leave(CallNode aNode) {
                // Passes the removed totals up one level and subtracts them from this node.
                // Example: on A, B, C with C filtered and holding 4 hits, B loses 4 and then A
                // loses 4.
                stack.pop().mergeInto(stack.isEmpty() ? null : stack.peek());
            }
        });
        return root;
    }

    // removes nodes without counts and values, unless one of their children is kept
    private static void removeEmptyNodes(CallNode aRoot) {
        aRoot.visit(new NodeVisitor() {
            NodeStack<PruneState> stack = new NodeStack<PruneState>();

            @Override
            public boolean preVisit(Object aObj) {
                return enter((CallNode) aObj);
            }

            public boolean enter(CallNode aNode) {
                // For MethodNode2 nodes the self count and self value must also be zero.
                boolean removable = aNode != null && aNode.getHitCount() == 0 && aNode.getValue() == 0;
                if (removable && aNode instanceof MethodNode2) {
                    MethodNode2 method = (MethodNode2) aNode;
                    removable = method.getSelfCount() == 0 && method.getSelfValue() == 0;
                }
                stack.push(new PruneState(removable, aNode == null ? aRoot : aNode));
                return true;
            }

            @Override
            public boolean postVisitShouldRemove(Object aObj) {
                return leave((CallNode) aObj);
            }

            // The returned value is the removal decision for this node. A kept node marks its
            // parent as kept; this works because children are left before their parent. The
            // outermost node is never removed.
            public boolean leave(CallNode aNode) {
                PruneState cNode = stack.pop();
                boolean removable = cNode.removable;
                if (!stack.isEmpty() && aNode != null) {
                    PruneState parent = stack.peek();
                    if (removable) {
                        return true;
                    } else {
                        parent.removable = false;
                        return false;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Sums the hits and values of the filtered nodes below its copied node; lineCount carries the
     * hit counts.
     */
    private static class Accumulator {
        private long value;
        private int lineCount;
        private final CallNode node;

        public Accumulator(CallNode aNode) {
            node = aNode;
        }

        public void accumulate(CallNode aNode, boolean aCountSamples, boolean aMeasureTime) {
            if (aCountSamples) {
                lineCount += aNode.getHitCount();
            }
            if (aMeasureTime) {
                value += aNode.getValue();
            }
        }

        public void mergeInto(Accumulator aOther) {
            if (aOther != null) {
                aOther.lineCount += lineCount;
                aOther.value += value;
            }
            // Subtracts the whole subtree total, including what was passed up from child
            // accumulators, from this node's own figures.
            node.addValueAndCount(-value, -lineCount);
        }
    }

    private static class PruneState {
        boolean removable;
        final CallNode node;

        public PruneState(boolean aRemovable, CallNode aNode) {
            removable = aRemovable;
            node = aNode;
        }
    }
}

/*
 * Static helpers over CallNode trees. They rebuild a tree through mergeNode when a reserved line
 * number appears, subtract children to get exclusive counts and values, rebuild a tree from
 * exclusive amounts while feeding a Recorder, and sum totals. The visitors depend on preVisit and
 * postVisit calls coming in pairs so an explicit stack can track the current path.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.util.collection.NodeStack;
import com.zendeno.agent.util.collections.keys.compare.KeyUtil;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.MethodNode2;
import com.zendeno.core.util.NodeVisitor;

public class TreeOps {
    // Rebuilds the tree by merging nodes if any node carries a reserved line number
    public static CallNode collapse(CallNode node, boolean allDepths) {
        // With allDepths, stripChildren first calls subtractNode on every node for each child,
        // which changes the input tree itself before the check.
        if (allDepths) {
            stripChildren(node);
        }

        if (hasLineMatch(node)) {
            // The copy starts from the input root's key, line and values. The visitor then merges
            // each descendant beneath the current copy with mergeNode, pushing the parent copy on
            // entry and restoring it on exit.
            final CallNode result = node.createNode(node.getKey(), node.getLineNumber());
            result.copyValuesFrom(node);


            node.visit(new NodeVisitor() {
                private NodeStack<CallNode> stack = new NodeStack<CallNode>();
                private CallNode current = result;
                private boolean first = true;


                public boolean enter(CallNode userObject) {
                    // The first node visited is the input root, already copied into result, so it
                    // is only pushed, keeping pushes and pops equal.
                    if (first) {
                        stack.push(current);
                        first = false;
                    }
                    else {
                        stack.push(current);
                        current = current.mergeNode(userObject, false);
                    }
                    return true;
                }

                public void exit(CallNode node) {
                    current = stack.pop();
                }

                @Override
                public void postVisit(Object o) {
                    exit((CallNode) o);
                }

                @Override
                public boolean preVisit(Object o) {
                    return enter((CallNode) o);
                }

            });

            return result;
        }

        // Without a reserved line anywhere the input itself is returned, and callers compare
        // identity to detect that.
        return node;
    }

    public static short normalizeId(short line) {
        if (CallNode.isReservedLine(line)) {
            return -5;
        }
        else {
            return line;
        }
    }

    /**
     * The one-element array lets the anonymous visitor set the flag; isDone ends the walk at the
     * first hit.
     */
    private static boolean hasLineMatch(CallNode node) {
        final boolean[] found = new boolean[1];
        node.visit(new NodeVisitor() {
            @Override
            public boolean isDone() {
                return found[0];
            }

            public boolean enter(CallNode userObject) {
                if (userObject != null && CallNode.isReservedLine(userObject.getLineNumber())) {
                    found[0] = true;
                    return false;
                }
                return true;
            }

            @Override
            public boolean preVisit(Object o) {
                return enter((CallNode) o);
            }
        });
        return found[0];
    }

    /**
     * With key true only keys are compared, so nodes from different lines merge; otherwise b
     * decides through matchesNode, so argument order matters.
     */
    public static boolean isSameNode(CallNode a, CallNode b, boolean key) {
        if (key) {
            return KeyUtil.same(a.getKey(), b.getKey());
        }
        else {
            return b.matchesNode(a);
        }
    }

    public static void stripChildren(CallNode node) {
        node.visit(new NodeVisitor() {
            public boolean enter(CallNode n) {
                if (n != null) {
                    for (Tree tree : n) {
                        CallNode callNode = (CallNode) tree;
                        n.subtractNode(callNode);
                    }
                }
                return true;
            }

            @Override
            public boolean preVisit(Object o) {
                return enter((CallNode) o);
            }
        });
    }

    /**
     * Only direct children are subtracted. Example: 10 hits with children of 3 and 4 hits leaves 3
     * exclusive hits.
     */
    static int exclusiveCount(CallNode theNode) {
        int value = theNode.getHitCount();
        for (Tree tree : theNode) {
            CallNode child = (CallNode) tree;
            value -= child.getHitCount();
        }
        return value;
    }

    static long exclusiveValue(CallNode theNode) {
        long value = theNode.getValue();
        for (Tree tree : theNode) {
            CallNode child = (CallNode) tree;
            value -= child.getValue();
        }
        return value;
    }

    public static long countOf(CallNode theNode, boolean exclusive) {
        if (exclusive) {
            return exclusiveCount(theNode);
        }
        else {
            return theNode.getHitCount();
        }
    }

    public static long valueOfNode(CallNode theNode, boolean exclusive) {
        if (exclusive) {
            return exclusiveValue(theNode);
        }
        else {
            return theNode.getValue();
        }
    }

    /**
     * Rebuilds root's tree from exclusive amounts. In post-order, each node whose hit count or
     * value exceeds its children's sums creates or reuses one node under a fresh result for every
     * path entry except root. It then adds its exclusive amounts to each of them. Example: a node
     * with 5 hits whose children hold 3 adds 2 hits along its path.
     */
    public static CallNode aggregateTree(final CallNode root, final Recorder recorder, final boolean childRoot) {
        final CallNode result = root.createNode(0L, (short) 0);
        root.visit(new NodeVisitor() {
            NodeStack<CallNode> stack = new NodeStack<CallNode>();

            public boolean enter(CallNode node) {
                // A null node stands for root, so the stack still gets one entry per visit.
                if (node == null) {
                    stack.push(root);
                }
                else {
                    stack.push(node);
                }
                return true;
            }

            public void exit(CallNode node) {
                if (node != null) {
                    int exclusiveCount = node.getHitCount() - node.sumChildHitCounts();
                    long exclusiveValue = node.getValue() - node.sumChildValues();
                    if (exclusiveCount > 0 || exclusiveValue > 0) {
                        CallNode current = result;
                        // Each rebuilt node collects the exclusive amounts of every qualifying
                        // node whose path passes through it.
                        for (int pos = stack.size() - 1; pos >= 0; --pos) {
                            CallNode theNode = stack.get(pos);
                            if (theNode != root) {
                                current = current.getOrCreateChild(theNode.getLookupKey());
                                if (theNode instanceof MethodNode2 && current instanceof MethodNode2) {
                                    MethodNode2 desc = (MethodNode2) theNode;
                                    ((MethodNode2) current).copyFrom(desc);
                                }
                                current.addValueAndCount(exclusiveValue, exclusiveCount);

                                // With childRoot, every step of the path reports node; without it
                                // only the last node of the path does, and the check also covers a
                                // path that ended at result.
                                if (childRoot) {
                                    recorder.record(node, current);
                                }
                            }

                        }

                        if (!childRoot || current == result) {
                            recorder.record(node, current);
                        }
                    }
                }
                // The pop runs for null and non-qualifying nodes too, matching the push in enter.
                stack.pop();
            }

            @Override
            public void postVisit(Object o) {
                exit((CallNode) o);
            }

            @Override
            public boolean preVisit(Object o) {
                return enter((CallNode) o);
            }

        });
        return result;
    }


    /**
     * Pre-order sum over every non-null node including the root. Because each node adds its own
     * inclusive amounts, a parent's totals and its children's are both counted.
     */
    public static Totals sumTotals(CallNode node) {
        final Totals totals = new Totals();

        node.visit(new NodeVisitor() {
            public boolean enter(CallNode userObject) {
                if (userObject != null) {
                    totals.count += userObject.getHitCount();
                    totals.value += userObject.getValue();
                }
                return true;
            }

            @Override
            public boolean preVisit(Object o) {
                return enter((CallNode) o);
            }
        });

        return totals;
    }


    public static class Totals {
        private long value;
        private long count;

        public long getValue() {
            return value;
        }

        public long getCount() {
            return count;
        }
    }
}

/*
 * Summarizes every call site of one key in a call tree by merging all matches into one top node
 * and hanging each match's chain of callers beneath it. buildTree collapses the input and runs
 * buildSubtree twice, once with values reduced by nested matches and once with exclusive values,
 * then links the two ResultNodes. buildForMethod first adds SENTINEL_ID children carrying matching
 * label time and counts, then summarizes that key. collectSummary does the work in one visit with
 * an explicit ancestor stack, reporting each copy to a Recorder; TreeOps and the NodeMerger
 * optionally add a detail tree.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.util.Counter;
import com.zendeno.agent.util.collections.keys.compare.KeyUtil;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.analysis.filter.CoreThreadStatus;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.calltree2.LabeledCallNode;
import com.zendeno.core.calltree2.MethodNode2;
import com.zendeno.core.calltree2.NodeLabel;
import com.zendeno.core.util.NodeVisitor;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class TreeBuilder2 extends BuilderBase<TreeBuilder2> {
    /**
     * Fixed key given to the label children that addMatchingChildren creates, and the key
     * buildForMethod then summarizes.
     */
    public final static Long SENTINEL_ID = Long.reverseBytes(3L) + 3L;

    private boolean includeForward = true;
    private boolean includeBackward = true;
    private Recorder forwardMapper = Recorder.EMPTY;
    private Recorder backwardMapper = Recorder.EMPTY;

    public TreeBuilder2() {
    }

    public TreeBuilder2 setForwardMapper(Recorder forwardMapper) {
        this.forwardMapper = forwardMapper;
        return this;
    }

    public TreeBuilder2 setBackwardMapper(Recorder backwardMapper) {
        this.backwardMapper = backwardMapper;
        return this;
    }

    public TreeBuilder2 setIncludeForward(boolean includeForward) {
        this.includeForward = includeForward;
        return this;
    }

    public TreeBuilder2 setIncludeBackward(boolean includeBackward) {
        this.includeBackward = includeBackward;
        return this;
    }

    /**
     * The input is collapsed without stripping, and the summary uses nested-match adjustment with
     * exclusive counts. The result is its own parent, and null comes back when includeForward and
     * includeBackward are both false.
     */
    public ResultNode buildForMethod(CallNode root, CoreThreadStatus threadStatus, String description, int type) {
        root = TreeOps.collapse(root, false);
        addMatchingChildren(root, threadStatus, description, type);

        ResultNode result = null;
        if (includeForward || includeBackward) {
            result = buildSubtree(root, SENTINEL_ID, false, true, description);
            result.setParent(result);
        }
        return result;
    }

    public ResultNode buildTree(CallNode root, Long key, boolean exclusive) {
        root = TreeOps.collapse(root, false);

        ResultNode forwardResult = null;
        if (includeForward) {
            forwardResult = buildSubtree(root, key, false, exclusive, null);
        }

        // When both parts are built, the forward result points to the backward one through its
        // parent; a lone backward result points to itself, and null is returned when neither flag
        // is set.
        if (includeBackward) {
            ResultNode backwardResult = buildSubtree(root, key, true, exclusive, null);
            if (forwardResult != null) {
                forwardResult.setParent(backwardResult);
            }
            else {
                forwardResult = backwardResult;
                forwardResult.setParent(forwardResult);
            }
        }

        return forwardResult;
    }

    /**
     * The summary's leaf count becomes the ResultNode depth; label is null from buildTree and the
     * description from buildForMethod.
     */
    private ResultNode buildSubtree(CallNode root, Long key, boolean backward, boolean exclusive, String label) {
        NodeMerger.MergeResult details = null;
        Summary summary = collectSummary(root, key, backward, exclusive, mapper);
        if (includeDetails) {
            // A single empty child only gets a placeholder detail tree
            if (summary.root.getChildCount() == 1 && summary.root.getChild(0).getHitCount() == 0 && summary.root.getChild(0).getValue() == 0) {
                CallNode fakeParent = new CallNode(0L, (short)0);
                fakeParent.getOrCreateChild(summary.root.getChild(0).getLookupKey());
                details = new NodeMerger.MergeResult(fakeParent, 0);
            }
            else {
                // The summary is rebuilt from exclusive amounts with forwardMapper noting each
                // copy, merged by the collector, and summarized again with exclusive values and
                // backwardMapper, whose match count becomes the detail size.
                CallNode original = TreeOps.aggregateTree(summary.root, forwardMapper, false);
                Summary detailSummary = collectSummary(collector.buildFrom(original, true, true, false).getTree(), key, true, true, backwardMapper);
                details = new NodeMerger.MergeResult(detailSummary.getRoot(), detailSummary.getNodeCount());
            }
        }
        return new ResultNode(summary.getRoot(), summary.getLeafCount(), details, label);
    }

    /**
     * Forward mode first maps each match to the totals of its nested matches so they can be
     * subtracted; backward mode uses exclusive amounts directly. Without exclusive, counts are
     * plain hit counts, while values are always adjusted or exclusive.
     */
    private Summary collectSummary(final CallNode tree, final Long key, final boolean backward, final boolean exclusive, final Recorder recorder) {
        final Map<CallNode, Counters> adjustment;
        if (!backward) {
            adjustment = collectCounters(tree, key);
        }
        else {
            adjustment = Collections.emptyMap();
        }

        final CallNode root = tree instanceof MethodNode2 ? new MethodNode2(0L, (short) 0) : new CallNode(0L, (short) 0);
        final Counter nodeCounter = new Counter();
        final Counter leafCounter = new Counter();
        tree.visit(new NodeVisitor() {
            private Set<CallNode> visited = Collections.newSetFromMap(new IdentityHashMap<CallNode, Boolean>());
            private Stack<CallNode> stack = new Stack<CallNode>();

            public boolean enter(CallNode node) {
                if (node != tree && KeyUtil.same(node.getKey(), key)) {
                    ++nodeCounter.value;

                    final long incrementValue = backward ? TreeOps.exclusiveValue(node) : adjustedValue(node, adjustment);
                    int incrementCount = node.getHitCount();
                    if (exclusive) {
                        incrementCount = backward ? TreeOps.exclusiveCount(node) : adjustedCount(node, adjustment);
                    }

                    // The match merges into the single top node, and recorder learns that node and
                    // then every ancestor copy below it as targets of this match.
                    CallNode current = addToRoot(node, incrementValue, incrementCount);
                    recorder.record(node, current);
                    if (node instanceof MethodNode2) {
                        leafCounter.value += ((MethodNode2) node).getWeight();
                    }

                    // The stack holds the match's ancestors with the visited root at index 0.
                    // Walking from the top down adds the nearest caller first and stops before
                    // that root. Example: root > X > Y > match gives top > Y > X.
                    for (int pos = stack.size() - 1; pos > 0; --pos) {
                        CallNode ancestor = stack.get(pos);
                        if (ancestor instanceof MethodNode2) {
                            final int weight = ((MethodNode2) ancestor).getWeight();
                            // An ancestor's weight enters the leaf count once, however many
                            // matches lie below it, while each matched node adds its own weight
                            // every time.
                            if (weight > 0 && visited.add(ancestor)) {
                                leafCounter.value += weight;
                            }
                        }

                        current = findOrAddChild(current, ancestor, incrementValue, incrementCount);
                        recorder.record(node, current);
                    }

                }
                // Every node is pushed, match or not, so the pop in exit stays paired with this
                // push and the stack mirrors the current path.
                stack.push(node);
                return true;
            }

            private CallNode addToRoot(CallNode node, long value, int count) {
                final CallNode forwardNode;
                if (root.getChildCount() == 0) {
                    forwardNode = createNode(node, (short) 0, value, count);
                    root.addChild(forwardNode);
                }
                else {
                    forwardNode = root.getChild(0);
                    forwardNode.addValueAndCount(value, count);
                }
                return forwardNode;
            }

            public void exit(CallNode node) {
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

        if (root.getChildCount() == 1) {
            root.getChild(0).removeMatching(CallNode.EMPTY_FILTER, true);
        }

        return new Summary(root, leafCounter.value, nodeCounter.value);
    }

    /**
     * Nodes missing from the map, which is every node in backward mode, keep their full value.
     * Example: a match worth 10 containing a nested match worth 4 contributes 6 and the inner one
     * 4, so the top node totals 10 rather than 14.
     */
    private static long adjustedValue(CallNode child, Map<CallNode, Counters> map) {
        Counters counters = map.get(child);
        long value;
        if (counters == null) {
            value = child.getValue();
        }
        else {
            value = child.getValue() - counters.value;
        }
        return value;
    }

    private static int adjustedCount(CallNode child, Map<CallNode, Counters> map) {
        Counters counters = map.get(child);
        int value;
        if (counters == null) {
            value = child.getHitCount();
        }
        else {
            value = child.getHitCount() - counters.count;
        }
        return value;
    }

    /**
     * An ancestor merges into an existing child that matchesNode accepts, or else becomes a new
     * child keeping its own line number.
     */
    private static CallNode findOrAddChild(CallNode current, CallNode node, long budgetTime, int count) {
        for (Tree tree : current) {
            CallNode child = (CallNode) tree;
            if (child.matchesNode(node)) {
                child.addValueAndCount(budgetTime, count);
                return child;
            }
        }

        CallNode backwardNode = createNode(node, node.getLineNumber(), budgetTime, count);
        current.addChild(backwardNode);
        return backwardNode;
    }

    /**
     * MethodNode2 inputs stay MethodNode2 and take their extra data through copyFrom; other nodes
     * become plain CallNodes with only key, line and amounts.
     */
    public static CallNode createNode(CallNode node, short lineNumber, long budgetTime, int count) {
        CallNode backwardNode;
        if (node instanceof MethodNode2) {
            backwardNode = new MethodNode2(node.getKey(), lineNumber);
            ((MethodNode2) backwardNode).copyFrom((MethodNode2) node);
        }
        else {
            backwardNode = new CallNode(node.getKey(), lineNumber);
        }
        backwardNode.addValueAndCount(budgetTime, count);
        return backwardNode;
    }

    /**
     * Each match is mapped to the summed value and hit count of the matches nested directly inside
     * it, with no other match in between. A frame is pushed on entering a match and popped into
     * the map on leaving it, and identity keys keep distinct nodes apart.
     */
    private static IdentityHashMap<CallNode, Counters> collectCounters(final CallNode root, final Long key) {
        final IdentityHashMap<CallNode, Counters> map = new IdentityHashMap<CallNode, Counters>();
        root.visit(new NodeVisitor() {
            private Stack<Frame> frames = new Stack<Frame>();


            public boolean enter(CallNode node) {
                if (node != root && KeyUtil.same(node.getKey(), key)) {
                    // Only the nearest enclosing match absorbs this node, so deeper levels are not
                    // subtracted twice.
                    if (!frames.isEmpty()) {
                        frames.peek().counters.add(node);
                    }
                    frames.push(new Frame(node));
                }
                return true;
            }

            public void exit(CallNode node) {
                if (node != root && KeyUtil.same(node.getKey(), key)) {
                    Frame frame = frames.pop();
                    map.put(frame.node, frame.counters);
                }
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
        return map;
    }

    /**
     * Only LabeledCallNode trees are scanned. In post-order, each label whose type and description
     * both match adds its time, taken against the thread status base, and its count to a
     * SENTINEL_ID child of the labeled node, reusing that child for repeated labels. description
     * must not be null.
     */
    private static void addMatchingChildren(CallNode root, final CoreThreadStatus threadStatus, final String description, final int type) {
        if (root instanceof LabeledCallNode) {
            final int base = threadStatus.getBase();
            root.visit(new NodeVisitor() {
                @Override
                public void postVisit(Object userObject) {
                    addMatching((CallNode) userObject);
                }

                public void addMatching(CallNode node) {
                    List<NodeLabel> labels = node.getLabelList();
                    if (labels != null) {
                        for (NodeLabel label : labels) {
                            if (label.getType() == type) {
                                if (description.equals(label.getDescription())) {
                                    CallNode child = node.getOrCreateChild(new FrameKey(SENTINEL_ID, (short) 0));
                                    child.addValueAndCount(label.getTime(base), label.getCount());
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Pairs an open match with the running totals of its directly nested matches.
     */
    private static final class Frame {
        private final CallNode node;
        private final Counters counters = new Counters();

        public Frame(CallNode node) {
            this.node = node;
        }
    }

    private static final class Counters {
        long value;
        int count;

        public void add(CallNode node) {
            value += node.getValue();
            count += node.getHitCount();
        }
    }


    private static class Summary {
        private CallNode root;
        private int leafCount;
        private int nodeCount;

        public Summary(CallNode root, int leafCount, int nodeCount) {
            this.root = root;
            this.leafCount = leafCount;
            this.nodeCount = nodeCount;
        }

        public CallNode getRoot() {
            return root;
        }

        public int getLeafCount() {
            return leafCount;
        }

        public int getNodeCount() {
            return nodeCount;
        }
    }

    /**
     * getParent returns the paired backward result, or this result itself, and stays null only for
     * a forward result built without a backward one.
     */
    public static class ResultNode extends NodeResult2 {
        private int depth;
        private ResultNode parent;
        private String label;

        public ResultNode(CallNode root, int depth, NodeMerger.MergeResult details, String label) {
            super(root, details);
            this.depth = depth;
            this.label = label;
        }

        public ResultNode getParent() {
            return parent;
        }

        private void setParent(ResultNode parent) {
            this.parent = parent;
        }

        public int getDepth() {
            return depth;
        }

        public String getLabel() {
            return label;
        }
    }
}

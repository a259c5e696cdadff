/*
 * Flattens a call tree around one key. The tree is collapsed, the outermost nodes with that key
 * are found, and each of their subtrees is merged into one new parent, matching first-level copies
 * by key alone and deeper ones by full node match. Every source node is reported to the mapper
 * together with the merged node that absorbed it. With details on, the merged tree also goes
 * through the shared NodeMerger, and FlatResult keeps the match counts.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.util.collections.keys.compare.KeyUtil;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.MethodNode2;
import com.zendeno.core.util.NodeVisitor;

import java.util.ArrayList;
import java.util.List;

public class FlatTreeBuilder extends BuilderBase<FlatTreeBuilder> {

    public FlatResult build(final CallNode root, final Long key, final boolean exclusive, boolean includeChildren) {
        CallNode treeRoot = root;
        treeRoot = TreeOps.collapse(treeRoot, includeChildren);

        List<CallNode> list = collectMatching(treeRoot, key);

        CallNode flatParent = treeRoot.createNode(0L, (short) 0);
        for (CallNode n : list) {
            attachChildren(flatParent, true, n);
        }


        // total counts matches in the collapsed tree, but matched counts them in the untouched
        // input; collapse hands back its argument when nothing changed, so the second search runs
        // only when a new tree was built.
        int exactMatches = list.size();
        if (treeRoot != root) {
            exactMatches = collectMatching(root, key).size();
        }

        NodeMerger.MergeResult details = null;
        if (includeDetails) {
            details = collector.buildFrom(flatParent, !includeChildren && exclusive, !includeChildren, true);
        }
        return new FlatResult(flatParent, list.size(), exactMatches, details);


    }

    /**
     * Returning false on a match stops the search below it, so a recursive call nested inside a
     * match is not counted again; the search root itself is never a match.
     */
    private static List<CallNode> collectMatching(final CallNode treeRoot, final Long key) {
        final List<CallNode> matches = new ArrayList<CallNode>();
        treeRoot.visit(new NodeVisitor() {
            public boolean enter(CallNode node) {
                if (node != treeRoot && KeyUtil.same(node.getKey(), key)) {
                    matches.add(node);
                    return false;
                }
                return true;
            }

            @Override
            public boolean preVisit(Object o) {
                return enter((CallNode) o);
            }
        });
        return matches;
    }

    private void attachChildren(final CallNode parent, boolean parentIsRoot, final CallNode current) {
        CallNode node = findOrCreateChild(parent, current, parentIsRoot);
        for (Tree tree : current) {
            CallNode child = (CallNode) tree;
            attachChildren(node, false, child);
        }
    }

    private CallNode findOrCreateChild(final CallNode parent, final CallNode child, boolean parentIsRoot) {
        for (Tree tree : parent) {
            CallNode next = (CallNode) tree;
            if (TreeOps.isSameNode(child, next, parentIsRoot)) {
                next.accumulate(child);
                mapper.record(child, next);
                return next;
            }
        }

        CallNode newChild = createChild(child, parentIsRoot);
        parent.addChild(newChild);
        mapper.record(child, newChild);
        return newChild;
    }


    private static CallNode createChild(CallNode from, boolean parentIsRoot) {
        CallNode newChild = from.createNode(from.getKey(), parentIsRoot ? (short) 0 : from.getLineNumber());
        newChild.accumulate(from);
        return newChild;
    }


    public static class FlatResult extends NodeResult2 {
        private int total;
        private int matched;

        public FlatResult(CallNode root, int total, int matched, NodeMerger.MergeResult details) {
            super(root, details);
            this.total = total;
            this.matched = matched;
        }

        public int getTotal() {
            return total;
        }

        /**
         * Trivial means at most one exact match and a detail tree that is absent, has other than
         * one child, or whose only child has zero weight.
         */
        public boolean isTrivial() {
            if (matched <= 1) {
                NodeMerger.MergeResult details = getDetails();
                return details == null || details.getTree() == null || details.getTree().getChildCount() != 1 || ((MethodNode2) details.getTree().children().next()).getWeight() == 0;
            }
            else {
                return false;
            }
        }
    }


}

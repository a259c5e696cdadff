/*
 * Converts a call tree into a tree of MethodNode2 nodes. A call whose key already occurs on the
 * current path is folded into that ancestor instead of making the tree deeper. buildTree collapses
 * the input and may reset the root key before buildFrom starts a depth-first merge. The recursion
 * shares three things: a key-to-node map of the merged path, an identity set of method-level nodes
 * being filled, and a fold counter that MergeResult reports.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.util.Counter;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.MethodNode2;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Builds a tree of method nodes from a call tree. When a key recurs on the current path, the
 * recursive call is folded back into the ancestor node carrying that key.
 */
public class NodeMerger extends Configurable<NodeMerger> {
    /**
     * Collapses the given tree, resets the root key when the given key and line match,
     * and merges recursive paths.
     */
    public MergeResult buildTree(CallNode aRoot, Long aSkipKey, short aSkipLine,
                                 boolean aCollectCounts, boolean aMeasureTime) {
        CallNode collapsed = TreeOps.collapse(aRoot, aMeasureTime);
        clearMatchingNode(collapsed, aSkipKey, TreeOps.normalizeId(aSkipLine));
        // When time is measured, both merge flags are false, so folded calls go to the ancestor's
        // totals. Counts are merged only when they are collected without time. Cross-branch
        // linking is always on here.
        return buildFrom(collapsed, !aMeasureTime && aCollectCounts, !aMeasureTime, true);
    }

    MergeResult buildFrom(CallNode aRoot, boolean aMergeCounts, boolean aMergeValues, boolean aMergeAcrossBranches) {
        MethodNode2 mergedRoot = createNode(aRoot, true);
        // Holds one merged node per key on the path from the root to the node being filled.
        // Finding a child's key here is what triggers a fold.
        Map<Long, MethodNode2> ancestors = new HashMap<Long, MethodNode2>();
        Set<MethodNode2> activeSiblings = Collections.newSetFromMap(new IdentityHashMap<MethodNode2, Boolean>());
        Counter duplicateCount = new Counter();
        mergeChildren(mergedRoot, aRoot, ancestors, activeSiblings, duplicateCount,
            aMergeCounts, aMergeValues, aMergeAcrossBranches);
        return new MergeResult(mergedRoot, duplicateCount.count);
    }

    private static void clearMatchingNode(CallNode aRoot, Long aKey, short aLine) {
        // The root key becomes 0 only when a key is given and setSingleChild returns true for that
        // key and line.
        if (aKey != null && aRoot.setSingleChild(aKey.longValue(), aLine)) {
            aRoot.setKey(Long.valueOf(0));
        }
    }

    /**
     * Registers the merged node's key on the path and handles each source child. On exit it
     * removes the key, so later siblings do not treat this node as an ancestor.
     */
    private void mergeChildren(MethodNode2 aMergedNode, CallNode aSource,
                               Map<Long, MethodNode2> aAncestors, Set<MethodNode2> aActiveSiblings,
                               Counter aDuplicateCount, boolean aMergeCounts, boolean aMergeValues,
                               boolean aMergeAcrossBranches) {
        TreeUtil.link(aMergedNode, aSource);
        aAncestors.put(aMergedNode.getKey(), aMergedNode);
        for (Tree child : aSource) {
            CallNode cChild = (CallNode) child;
            MethodNode2 cExisting = aAncestors.get(cChild.getKey());
            if (cExisting == null) {
                MethodNode2 cTarget = findOrAddChild(aMergedNode, cChild, false);
                mergeChildren(cTarget, cChild, aAncestors, aActiveSiblings,
                    aDuplicateCount, aMergeCounts, aMergeValues, aMergeAcrossBranches);
            } else {
                // the key already occurs on the current path: fold the call into that ancestor
                aDuplicateCount.count++;
                MethodNode2 node = aMergedNode;
                // The upward walk edits a copy, so the caller's path map stays intact for the
                // remaining siblings.
                Map<Long, MethodNode2> ancestors = new HashMap<Long, MethodNode2>(aAncestors);
                // Walks up from the current node to the ancestor with the same key. Each node
                // passed, not counting that ancestor, gets the call's value and hit count as self
                // figures when merging is on, and its key leaves the copied map. Example: on path
                // A, B, C, a child of C with B's key touches only C and stops at B. Reaching the
                // root without meeting the ancestor throws.
                for (;;) {
                    if (node == cExisting) {
                        break;
                    }
                    if (aMergeValues) {
                        node.addSelfValue(cChild.getValue());
                    }
                    if (aMergeCounts) {
                        node.addHitCount(cChild.getHitCount());
                    }
                    ancestors.remove(node.getKey());
                    node = node.getParent();
                    if (node == null) {
                        throw new RuntimeException("no parent");
                    }
                }
                // Unless merging is on, the folded call's own count and value go to the ancestor's
                // totals. Its self figures, which earlier folds added to it, stay.
                if (!aMergeCounts) {
                    cExisting.addCount(cChild.getHitCount());
                }
                if (!aMergeValues) {
                    cExisting.addValue(cChild.getValue());
                }
                cExisting.addSource(cChild);
                boolean added = false;
                MethodNode2 linked = null;
                // A method-level node under the current node stands for the recursive call. added
                // is true only if that node is not already being filled higher in this recursion.
                // So, with merging on, its self count and linked value are added once per nested
                // run.
                if (aMergeAcrossBranches) {
                    linked = findOrAddChild(aMergedNode, cChild, true);
                    added = aActiveSiblings.add(linked);
                    if (!aMergeCounts || added) {
                        linked.addSelfCount(cChild.getHitCount());
                    }
                    if (!aMergeValues || added) {
                        linked.addLinkedValue(cChild.getValue());
                    }
                }
                // The folded call's children merge under the ancestor, with the skipped nodes'
                // keys left out of the path map.
                mergeChildren(cExisting, cChild, ancestors, aActiveSiblings,
                    aDuplicateCount, aMergeCounts, aMergeValues, aMergeAcrossBranches);
                if (added) {
                    aActiveSiblings.remove(linked);
                }
            }
        }
        aAncestors.remove(aMergedNode.getKey());
    }

    /**
     * Scans the parent's children linearly. A match by key and line gets the given source set on
     * it, while a method-level match keeps no source.
     */
    private static MethodNode2 findOrAddChild(MethodNode2 aParent, CallNode aSource, boolean aByMethod) {
        for (Tree child : aParent) {
            MethodNode2 cChild = (MethodNode2) child;
            if (TreeOps.isSameNode(aSource, cChild, aByMethod)) {
                if (!aByMethod) {
                    cChild.setSource(aSource);
                }
                return cChild;
            }
        }
        MethodNode2 created = createNode(aSource, aByMethod);
        aParent.addChild((CallNode) created);
        return created;
    }

    private static MethodNode2 createNode(CallNode aSource, boolean aByMethod) {
        MethodNode2 node = new MethodNode2(aSource.getKey(), aByMethod ? (short) 0 : aSource.getLineNumber());
        if (!aByMethod) {
            node.setSource(aSource);
        }
        return node;
    }

    /**
     * Pairs the merged root with the number of recursive calls folded into ancestors.
     */
    public static class MergeResult extends NodeResult {
        private int count;

        public MergeResult(CallNode aRoot, int aDuplicateCount) {
            super(aRoot);
            count = aDuplicateCount;
        }

        public int getCount() {
            return count;
        }
    }
}

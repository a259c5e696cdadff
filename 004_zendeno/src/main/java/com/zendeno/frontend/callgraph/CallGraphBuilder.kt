/*
 * Turns a call tree into a method-level call graph of nodes and edges for a CallGraphView. build
 * optionally splices out forwarding interface frames, resets per-node hit counts, metrics and
 * labels, and may fold interface-like and directly self-calling frames into a new tree. It then
 * walks that tree once, merging frames into one MethodNode per method id and one MethodEdge per
 * distinct edge. Recursion is handled by ancestor walks that add a repeated frame's value only
 * once. The steps run in that order, and the first three change the passed tree in place.
 */
package com.zendeno.frontend.callgraph

import com.zendeno.agent.util.collection.NodeStack
import com.zendeno.core.command.tree.CpuTreeRequest
import com.zendeno.core.config.calltree.GroupingMode
import com.zendeno.core.analysis.filter.TreeParameters
import com.zendeno.core.calltree2.CallNode
import com.zendeno.core.calltree2.ClassKind
import com.zendeno.core.calltree2.FrameKey
import com.zendeno.core.calltree2.MethodInfo
import com.zendeno.core.util.NodeVisitorAdapter
import com.zendeno.frontend.hotspot.RemoveConfig
import com.zendeno.integrations.data.MethodEdge
import com.zendeno.integrations.data.MethodNode
import gnu.trove.map.hash.TLongObjectHashMap

object CallGraphBuilder {

    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case, and
     * it is read once when the object is initialised.
     */
    private val keepInterfaceBridges = java.lang.Boolean.getBoolean("zendeno.graphKeepInterfaceBridges")

    private val keepSplitting = java.lang.Boolean.getBoolean("zendeno.graphKeepSplitting")

    @JvmStatic
    fun build(
        ignoreRecursiveCounts: Boolean,
        includeLineNumbers: Boolean,
        methodById: Map<Long, MethodInfo>?,
        withClassNames: Boolean,
        expandedIds: Set<Long>?,
        removeConfig: RemoveConfig,
        parameters: TreeParameters,
        originalTree: CallNode,
    ): CallGraphView {
        // Without method metadata, no frame can be resolved, so an empty view is returned.
        if (methodById == null) {
            return CallGraphView(emptyList(), emptyList(), TLongObjectHashMap(), expandedIds, removeConfig, parameters, originalTree)
        }

        if (withClassNames && parameters is CpuTreeRequest &&
                (parameters as CpuTreeRequest).groupingMode == GroupingMode.METHOD) {
            collapseWrapperFrames(originalTree, methodById)
        }

        // Hit counts are zeroed unless withClassNames is set, before any counts are summed below.
        resetNodes(originalTree, withClassNames)

        // Direct self-call folding is on for every grouping mode except METHOD.
        val collapsed = collapseRecursion(originalTree, methodById, parameters.groupingMode != GroupingMode.METHOD)
        val root = collapsed

        // An edge that repeats an ancestor edge (same callee and same caller) only adds its count once
        fun selfContribution(node: CallNode, firstOccurrence: Boolean): Values {
            val total = node.value
            val count = node.hitCount
            val parentOfSelf = node.parent
            var ancestor = node.parent
            // The walk stops at any ancestor whose parent is the root, so direct children of the
            // root are never matched. A match means the same key already appears higher up under a
            // caller with the same key as this node's caller.
            while (ancestor != null && ancestor.parent != root) {
                if (ancestor.key == node.key && parentOfSelf?.key == ancestor.parent?.key) {
                    // A repeated edge adds no value. Its count is kept only when
                    // ignoreRecursiveCounts is false.
                    return Values(if (firstOccurrence) 0 else count, 0L)
                }
                ancestor = ancestor.parent
            }
            return Values(count, total)
        }

        // A method that already appears among its ancestors only adds its count once
        fun edgeContribution(node: CallNode, firstOccurrence: Boolean): Values {
            val total = node.value
            val count = node.hitCount
            var ancestor: CallNode? = node.parent
            // This checks every ancestor below the root for the same key, for example A→B→A. The
            // inner A then adds value 0, so recursive time is not counted twice in the method's
            // total.
            while (ancestor != null && ancestor != root) {
                if (ancestor.key == node.key) {
                    return Values(if (firstOccurrence) 0 else count, 0L)
                }
                ancestor = ancestor.parent
            }
            return Values(count, total)
        }

        val nodeMap = TLongObjectHashMap<MethodNode<MethodInfo>>()
        val edgeMap = HashMap<MethodEdge<MethodInfo>, MethodEdge<MethodInfo>>()

        collapsed.visit(object : NodeVisitorAdapter<CallNode>() {
            override fun preVisit(node: CallNode): Boolean {
                // The root frame is only a container and gets no node.
                if (node == collapsed) return true

                val parent = node.parent
                val method = methodById[node.key]
                val lineNr = if (includeLineNumbers) node.lineNumber else (0).toShort()

                val methodNode = if (method != null) {
                    val id = method.id
                    // This gets or creates the single MethodNode for the method id, so frames of
                    // the same method in different places add into it.
                    val existing = nodeMap[id] ?: MethodNode(method).also { nodeMap.put(id, it) }
                    val self = edgeContribution(node, ignoreRecursiveCounts)
                    existing.apply {
                        value += self.value
                        count += self.count
                        // Self value is the frame's value minus its children's values, and it is
                        // added even for recursive frames.
                        selfValue += node.value - node.sumChildValues()
                    }
                    existing
                } else null

                // Edges need a resolvable parent and child below the root. Frames whose method is
                // unknown still get no edge, but their children continue to be visited.
                if (parent == null || parent == collapsed) return true
                val parentMethod = methodById[parent.key] ?: return true
                methodNode ?: return true
                val parentId = parentMethod.id
                val parentNode = nodeMap[parentId] ?: MethodNode(parentMethod).also { nodeMap.put(parentId, it) }
                val edge = MethodEdge(parentNode, methodNode, lineNr)
                // getOrPut keeps the first edge that compares equal, and later duplicates add
                // their counts to it.
                val registered = edgeMap.getOrPut(edge) { edge }
                val in_ = selfContribution(node, ignoreRecursiveCounts)
                registered.apply {
                    count += in_.count
                    value += in_.value
                }
                return true
            }
        })

        val result = CallGraphView(
            nodeMap.valueCollection().toList(),
            edgeMap.values.toList(),
            nodeMap,
            expandedIds,
            removeConfig,
            parameters,
            collapsed,
        )
        // Run on the finished view before it is returned.
        result.postProcessCreation()
        return result
    }

    // Interface frames that only forward to a method with the same name and signature are skipped,
    // the forwarded frame is moved up to the caller
    private fun collapseWrapperFrames(root: CallNode, methodById: Map<Long, MethodInfo>) {
        // Setting the property keeps every interface frame.
        if (keepInterfaceBridges) return

        val wrapperEdges = ArrayList<Pair<CallNode, CallNode>>()
        root.visit(object : NodeVisitorAdapter<CallNode>() {
            override fun postVisitShouldRemove(node: CallNode): Boolean {
                val parent = node.parent
                if (parent == null) return false

                val meta = methodById[node.key] ?: return false
                // Only interface frames with exactly one child can be forwarding wrappers.
                if (!meta.classInfo.isInterface || node.childCount != 1) return false

                val child = node.getChild(0)
                val sameCount = child.hitCount == node.hitCount
                // Small frames, where both values are under 5000, always pass. Otherwise the child
                // must carry over 95% of the wrapper's value. For a wrapper of 10000, a child of
                // 9600 passes and 9400 fails.
                val sameValue = (child.value < 5000 && node.value < 5000) || child.value > node.value * 0.95
                if (!sameCount || !sameValue) return false

                val childMeta = methodById[child.key] ?: return false
                if (childMeta.methodName != meta.methodName || childMeta.methodSignature != meta.methodSignature) return false

                // The child takes over the wrapper's line number before the wrapper is removed.
                child.setLineNumber(node.lineNumber)
                // The pair records the wrapper's parent and its single child, so the child can be
                // reattached after the walk.
                wrapperEdges.add(parent to child)
                return true
            }
        })

        // Reattachment waits until the walk is over. A child whose key and normalised line already
        // exist under the parent is merged into that child instead of being added as a duplicate.
        for ((parent, wrapper) in wrapperEdges) {
            val normalizedLine = CallNode.normalizeLine(wrapper.lineNumber)
            val existing = parent.findChildByKey(FrameKey(wrapper.key, normalizedLine))
            if (existing == null) parent.addChild(wrapper)
            else parent.mergeNode(wrapper, true)
        }
    }

    /**
     * Holds a count and value pair returned by the two ancestor checks in build.
     */
    private data class Values(val count: Int, val value: Long)

    private fun collapseRecursion(root: CallNode, methodById: Map<Long, MethodInfo>, onChildSkip: Boolean): CallNode {
        /**
         * The tree is returned unchanged when the property is set or when no frame belongs to an
         * interface-like class.
         */
        if (keepSplitting || !containsKnownMethod(root, methodById)) return root

        val result = root.createNode(root.key, root.lineNumber)
        result.copyValuesFrom(root)

        root.visit(object : NodeVisitorAdapter<CallNode>() {
            // Each preVisit pushes the current target and each postVisit pops it, so siblings
            // always merge into the same parent target.
            private val stack = NodeStack<CallNode>()
            private var mergeTarget = result
            private var first = true

            override fun preVisit(node: CallNode): Boolean {
                stack.push(mergeTarget)
                when {
                    // The root is skipped because result already copies its values.
                    first -> first = false
                    // Interface-like frames are dropped, and their children merge into the current
                    // target.
                    isExcluded(node, methodById) -> {}
                    // A direct self-call is folded into its caller instead of getting a new level.
                    onChildSkip && mergeTarget.key == node.key -> mergeTarget.onChildRemoved(node)
                    else -> mergeTarget = mergeTarget.mergeNode(node, false)
                }
                return true
            }

            override fun postVisit(node: CallNode) {
                mergeTarget = stack.pop()
            }
        })

        return result
    }

    private fun containsKnownMethod(root: CallNode, methodById: Map<Long, MethodInfo>): Boolean {
        var found = false
        root.visit(object : NodeVisitorAdapter<CallNode>() {
            override fun preVisit(node: CallNode): Boolean {
                if (isExcluded(node, methodById)) found = true
                // Returning false once a match is found stops any further descent.
                return !found
            }
        })
        return found
    }

    private fun isExcluded(node: CallNode, methodById: Map<Long, MethodInfo>): Boolean =
        methodById[node.key]?.let { ClassKind.isInterfaceLike(it.classInfo.kind) } ?: false

    @JvmStatic
    fun resetNodes(sourceTree: CallNode, keepHitCounts: Boolean) {
        sourceTree.visit(object : NodeVisitorAdapter<CallNode>() {
            // Post-order visit, so each node is reset after its children.
            override fun postVisit(node: CallNode) {
                if (!keepHitCounts) node.setHitCount(0)
                node.metrics?.release()
                val labels = node.labelList
                if (labels != null && labels.isNotEmpty()) labels.clear()
            }
        })
    }

}

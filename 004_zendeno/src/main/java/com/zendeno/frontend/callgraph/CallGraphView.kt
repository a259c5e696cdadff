package com.zendeno.frontend.callgraph

import com.zendeno.core.analysis.filter.TreeParameters
import com.zendeno.core.calltree2.CallNode
import com.zendeno.core.calltree2.MethodInfo
import com.zendeno.frontend.hotspot.RemoveConfig
import com.zendeno.integrations.data.MethodEdge
import com.zendeno.integrations.data.MethodGraph
import com.zendeno.integrations.data.MethodNode
import gnu.trove.map.TLongObjectMap

/**
 * Call graph that also carries its node map, node ids, removal
 * configuration, tree parameters and call tree.
 */
class CallGraphView(
    nodes: List<MethodNode<MethodInfo>>, edges: List<MethodEdge<MethodInfo>>,
    val nodeMap: TLongObjectMap<MethodNode<MethodInfo>>,
    val nodeIds: Set<Long>?,
    val removeConfig: RemoveConfig,
    val parameters: TreeParameters,
    val callTree: CallNode
) : MethodGraph<MethodInfo>(nodes, edges) {
    /** Copy of the nodes and edges as a plain [MethodGraph]. */
    val methodGraph: MethodGraph<MethodInfo> get() = MethodGraph(nodes, edges)
}

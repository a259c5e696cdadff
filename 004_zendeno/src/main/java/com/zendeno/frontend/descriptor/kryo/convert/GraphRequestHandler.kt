/*
 * The dispatcher calls handleGraphRequest with each built graph, its request and its tree. It
 * calls requestProbe before a probe graph is built.
 */
package com.zendeno.frontend.descriptor.kryo.convert

import com.zendeno.agent.comm.RequestParameters
import com.zendeno.core.calltree2.CallNode
import com.zendeno.integrations.commands.DataRequestCommand

interface GraphRequestHandler {
    fun handleGraphRequest(command: DataRequestCommand, graph: Any, parameters: RequestParameters, callTree: CallNode)
    fun requestProbe(probeName: String)
}

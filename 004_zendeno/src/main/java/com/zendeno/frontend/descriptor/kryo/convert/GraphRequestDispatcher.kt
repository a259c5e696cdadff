/*
 * Turns a graph request into an agent command, then builds a call graph from the tree that comes
 * back. Each request kind goes through the same path: a private request method sends the command
 * over the connection with an UpdateListener. Only a response of the expected update type passes
 * its tree, and the request object as TreeParameters, to a callback. That callback queues
 * requestGraph on the caller's executor. requestGraph builds the graph, tells the
 * GraphRequestHandler, and then passes a method-graph command, or an error command, to the
 * receiver.
 */
package com.zendeno.frontend.descriptor.kryo.convert

import com.zendeno.agent.comm.RequestParameters
import com.zendeno.core.comm.CommandType
import com.zendeno.core.comm.Connection
import com.zendeno.core.comm.data.AllocationUpdateData
import com.zendeno.core.comm.data.CpuTreeUpdateData
import com.zendeno.core.comm.data.PayloadTreeUpdateData
import com.zendeno.core.comm.event.UpdateListener
import com.zendeno.core.comm.event.UpdateEvent
import com.zendeno.core.comm.request.CallTreeRequest
import com.zendeno.core.analysis.filter.CoreThreadStatus
import com.zendeno.core.command.tree.CpuTreeRequest
import com.zendeno.core.config.calltree.GroupingMode
import com.zendeno.core.commands.request.InstrumentationMode
import com.zendeno.core.comm.request.NameSelection
import com.zendeno.core.analysis.filter.TreeParameters
import com.zendeno.core.comm.request.alloc.AllocResultKind
import com.zendeno.core.comm.request.alloc.AllocationRequestParams
import com.zendeno.core.calltree2.CallNode
import com.zendeno.frontend.callgraph.CallGraphView
import com.zendeno.frontend.callgraph.CallGraphBuilder
import com.zendeno.frontend.hotspot.RemoveConfig
import com.zendeno.integrations.commands.AllocSelection
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.DataCommand.ErrorDataCommand
import com.zendeno.integrations.commands.DataCommand.MethodGraphDataCommand
import com.zendeno.integrations.commands.DataRequestCommand
import com.zendeno.integrations.commands.DataRequestCommand.AllocGraphRequestCommand
import com.zendeno.integrations.commands.DataRequestCommand.CpuGraphRequestCommand
import com.zendeno.integrations.commands.DataRequestCommand.ProbeGraphRequestCommand
import com.zendeno.integrations.commands.GraphConfiguration
import com.zendeno.integrations.commands.GraphConfiguration.AllocConfiguration
import com.zendeno.integrations.commands.GraphConfiguration.CpuConfiguration
import com.zendeno.integrations.commands.GraphConfiguration.ProbeConfiguration
import com.zendeno.integrations.commands.Liveness
import com.zendeno.integrations.commands.ThreadStatus
import java.util.concurrent.ExecutorService

class GraphRequestDispatcher(
    private val agentCommunication: Connection,
    private val frontendHandler: GraphRequestHandler
) {
    /**
     * Returns as soon as the agent command is sent. The receiver is called later on an executor
     * thread, once for each matching update the listener gets.
     */
    fun handle(
        request: DataRequestCommand,
        executorService: ExecutorService,
        receiver: (DataCommand<*>) -> Unit
    ) {
        when (request) {
            is CpuGraphRequestCommand -> {
                // The same core status selects the threads in the CPU tree and decides whether
                // interface bridges are kept.
                val coreStatus: CoreThreadStatus = request.threadStatus.coreStatus
                // The callback runs on whatever thread delivers the update. The graph build is
                // queued on the executor so that the listener returns without waiting for it.
                requestCpuTree(coreStatus) { callTree, parameters ->
                    executorService.execute {
                        // Interface bridges are kept only when the requested thread status is not
                        // all states. Alloc and probe graphs always keep them.
                        requestGraph(
                            request, CpuConfiguration(isDynamicInstrumentation, request.threadStatus, null),
                            !coreStatus.isAllStates,
                            callTree,
                            parameters,
                            receiver
                        )
                    }
                }
            }

            is AllocGraphRequestCommand -> {
                // The raw name filter goes to the agent request, while the configuration sent back
                // wraps it in an AllocSelection.
                requestAllocTree(request.liveness, request.nameSelection) { callTree, parameters ->
                    executorService.execute {
                        requestGraph(
                            request, AllocConfiguration(request.liveness, AllocSelection(request.nameSelection)),
                            true,
                            callTree,
                            parameters,
                            receiver
                        )
                    }
                }
            }

            is ProbeGraphRequestCommand -> {
                // Unlike the other kinds, this one calls the handler's requestProbe on the
                // listener thread before the build is queued.
                requestProbeTree(request.probeName, request.threadStatus) { callTree, parameters ->
                    try {
                        frontendHandler.requestProbe(request.probeName)
                    } catch (throwable: Throwable) {
                        // A failing requestProbe is only printed, and the graph is still built.
                        throwable.printStackTrace()
                    }
                    executorService.execute {
                        requestGraph(
                            request, ProbeConfiguration(request.probeName, request.threadStatus),
                            true,
                            callTree,
                            parameters,
                            receiver
                        )
                    }
                }
            }
        }
    }

    /**
     * The order matters. A failed build ends the method before the handler sees anything. A
     * failing handler still lets the graph reach the receiver.
     */
    private fun requestGraph(
        command: DataRequestCommand,
        configuration: GraphConfiguration,
        keepInterfaceBridges: Boolean,
        callTree: CallNode,
        parameters: TreeParameters,
        receiver: (DataCommand<*>) -> Unit
    ) {
        val callGraph: CallGraphView
        try {
            // Class descriptors are fetched from the connection again on every build, so the graph
            // uses those current at build time rather than at request time.
            callGraph = CallGraphBuilder.build(
                keepInterfaceBridges,
                false,
                agentCommunication.classInfos().descriptors(),
                isDynamicInstrumentation,
                null,
                RemoveConfig(),
                parameters,
                callTree
            )
        } catch (e: Exception) {
            // On a build error the receiver gets only the exception text, and neither the handler
            // nor a graph command follows.
            receiver(ErrorDataCommand(e.toString()))
            e.printStackTrace()
            return
        }

        try {
            // The parameters are the agent request object itself. Any Throwable here, including a
            // failed cast to RequestParameters, is printed and swallowed.
            frontendHandler.handleGraphRequest(command, callGraph, parameters as RequestParameters, callTree)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }

        // The configuration travels with the graph so that the receiver can tell which settings
        // produced it.
        receiver(MethodGraphDataCommand(callGraph.methodGraph, configuration))
    }

    /**
     * This is read again on each access, including inside the executor task, so a mode change
     * between request and build is seen by the build.
     */
    private val isDynamicInstrumentation: Boolean
        get() = agentCommunication.instrumentationMode() == InstrumentationMode.DYNAMIC_INSTRUMENTATION

    private fun requestCpuTree(coreStatus: CoreThreadStatus, onTreeReady: (CallNode, TreeParameters) -> Unit) {
        // Calls are grouped by method, which matches the method graph built from the tree.
        val request = CpuTreeRequest(null, GroupingMode.METHOD, coreStatus, null)
        agentCommunication.sendCommand(
            CommandType.INDEPENDENT_CPU_TREE, request,
            object : UpdateListener {
                override fun updateReceived(event: UpdateEvent) {
                    val data: Any? = event.response
                    // Responses of any other type are ignored, so a non-matching update never
                    // triggers a build.
                    if (data is CpuTreeUpdateData) {
                        onTreeReady(data.callStackTree, request)
                    }
                }
            }

        )
    }

    private fun requestProbeTree(
        probeName: String, status: ThreadStatus,
        onTreeReady: (CallNode, TreeParameters) -> Unit
    ) {
        // The probe name selects whose payload call tree is returned, with thread selection taken
        // from the status's core status.
        val request = CallTreeRequest(GroupingMode.METHOD, null, status.coreStatus, probeName, null, true)
        agentCommunication.sendCommand(
            CommandType.PAYLOAD_CALLTREE_UPDATE, request,
            object : UpdateListener {
                override fun updateReceived(event: UpdateEvent) {
                    val data: Any? = event.response
                    if (data is PayloadTreeUpdateData) {
                        onTreeReady(data.callStackTree, request)
                    }
                }
            }
        )
    }

    private fun requestAllocTree(
        liveness: Liveness, nameFilter: String?,
        onTreeReady: (CallNode, TreeParameters) -> Unit
    ) {
        // A null or empty filter becomes NameSelection.EMPTY. For example, "Foo" becomes
        // NameSelection("Foo").
        val nameSelection = if (nameFilter.isNullOrEmpty()) NameSelection.EMPTY else NameSelection(nameFilter)

        // The liveness filter narrows the allocations, and the result kind is forced to GRAPH
        // after construction.
        val request: AllocationRequestParams =
            AllocationRequestParams(
                true,
                GroupingMode.METHOD,
                liveness.livenessFilter,
                null,
                null,
                false,
                nameSelection,
                true,
                null
            )
                .withFlag(true)
                .withResultKind(AllocResultKind.GRAPH)
        agentCommunication.sendCommand(
            CommandType.ALLOCATION_UPDATE, request,
            object : UpdateListener {
                override fun updateReceived(event: UpdateEvent) {
                    val data: Any? = event.response
                    // Only the allocation tree from the update is used, paired with this request
                    // as its parameters.
                    if (data is AllocationUpdateData) {
                        onTreeReady(data.allocationTree, request)
                    }
                }
            }
        )
    }

}

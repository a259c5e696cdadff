package com.zendeno.integrations.data;

import com.zendeno.integrations.commands.PostProcessable;
import com.zendeno.integrations.commands.Serialize;

import java.util.ArrayList;
import java.util.List;

/**
 * A call graph: its methods and the calls between them.
 */
@Serialize
public class MethodGraph<T> implements PostProcessable {
    @Serialize
    private ArrayList<MethodNode<T>> nodes;
    @Serialize
    private ArrayList<MethodEdge<T>> edges;

    private MethodGraph() {
    }

    public MethodGraph(List<MethodNode<T>> nodes, List<MethodEdge<T>> edges) {
        this.nodes = new ArrayList<>(nodes);
        this.edges = new ArrayList<>(edges);
    }

    public List<MethodNode<T>> getNodes() {
        return nodes;
    }

    public List<MethodEdge<T>> getEdges() {
        return edges;
    }

    /**
     * Orders the methods by their total value, the largest first, once the graph is complete.
     */
    @Override
    public void postProcessCreation() {
        nodes.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
    }
}

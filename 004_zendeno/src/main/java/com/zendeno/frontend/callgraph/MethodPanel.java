/*
 * Shows the nodes of a calculated call graph in a list sorted by value, largest first, where the
 * user can pick several as the graph's first nodes. The wizard feeds nodes in through setNodes,
 * focuses the list with activate and reads the picks back with getSelectedNodes. The list is
 * rendered with labels from GraphPanel.label rather than the nodes' own text.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.integrations.data.MethodNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The second step of the call graph wizard: the nodes of the calculated graph, largest time first,
 * from which the graph's first nodes are chosen.
 */
class MethodPanel extends JPanel {
    /**
     * Backs the list; setNodes empties and refills it on every call, so it holds only the latest
     * nodes.
     */
    private final DefaultListModel<MethodNode<MethodInfo>> model = new DefaultListModel<MethodNode<MethodInfo>>();
    private final JList<MethodNode<MethodInfo>> list = new JList<MethodNode<MethodInfo>>(model);

    MethodPanel(CallGraphWizard wizard) {
        super(new BorderLayout(0, 5));
        // Lets the user pick several separate ranges of nodes at once, not just a single one.
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Hands the default renderer a label built from the node instead of the node
                // itself, so the row text does not come from the node's toString.
                return super.getListCellRendererComponent(list, GraphPanel.label((MethodNode<?>)value, true, false), index, isSelected, cellHasFocus);
            }
        });
        add(new JLabel("Select the first node of the graph:"), BorderLayout.NORTH);
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    void setNodes(List<MethodNode<MethodInfo>> nodes, GroupingMode groupingMode) {
        // Sorts a copy, so the caller's list keeps its order.
        List<MethodNode<MethodInfo>> sorted = new ArrayList<MethodNode<MethodInfo>>(nodes);
        // Orders by getValue descending, e.g. values 5, 20, 12 become 20, 12, 5; List.sort is
        // stable, so nodes with equal values keep their input order.
        sorted.sort(Comparator.comparingLong((MethodNode<MethodInfo> node) -> node.getValue()).reversed());
        // Clears first so nodes from an earlier call do not stay in the list.
        model.clear();
        for (MethodNode<MethodInfo> node : sorted) {
            model.addElement(node);
        }
    }

    void activate() {
        list.requestFocusInWindow();
    }

    JList<MethodNode<MethodInfo>> getList() {
        return list;
    }

    List<MethodNode<MethodInfo>> getSelectedNodes() {
        // Returns the picks in list order, which is descending value, and an empty list when
        // nothing is selected.
        return list.getSelectedValuesList();
    }
}

/*
 * Lists the nodes of a graph that the caller does not show yet and returns those the user selects.
 * Callers fill it with setGraph and open it with showDialog. When it is modal, they read
 * isCancelled and getSelectedNodes once showDialog returns.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.frontend.FrontendController;
import com.zendeno.integrations.data.MethodNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lets the user add nodes of the current graph that it does not show yet.
 */
class AddNodesDialog extends JDialog {
    private final ThreadSource.ThreadStatusProvider statusProvider;
    private final DefaultListModel<MethodNode<MethodInfo>> model = new DefaultListModel<MethodNode<MethodInfo>>();
    private final JList<MethodNode<MethodInfo>> list = new JList<MethodNode<MethodInfo>>(model);
    private final JLabel statusLabel = new JLabel();
    private boolean cancelled = true;

    AddNodesDialog(FrontendController controller, String title, ThreadSource.ThreadStatusProvider statusProvider) {
        super(controller.getWindow(), title, ModalityType.APPLICATION_MODAL);
        this.statusProvider = statusProvider;
        // Each cell shows the node's label with cumulated values and without method arguments, in
        // place of the node's own string form.
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(list, GraphPanel.label((MethodNode<?>)value, true, false), index, isSelected, cellHasFocus);
            }
        });
        JButton ok = new JButton("OK");
        // OK and Cancel differ only in the flag they leave; closing the window also leaves it
        // true.
        ok.addActionListener(e -> close(false));
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> close(true));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(statusLabel, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(500, 400);
    }

    /** Lists the nodes of the graph that are not among the shown ones. */
    void setGraph(CallGraphView graph, List<MethodNode<MethodInfo>> shownNodes) {
        model.clear();
        if (graph != null) {
            for (MethodNode<MethodInfo> node : graph.getNodes()) {
                // contains compares with equals, so a node counts as shown only if an equal
                // MethodNode is in shownNodes; with a null graph the list stays empty.
                if (!shownNodes.contains(node)) {
                    model.addElement(node);
                }
            }
        }
    }

    void showDialog(boolean modal) {
        // Read at each showing, so the label follows the provider's current thread status.
        statusLabel.setText("Nodes of the graph for thread status " + statusProvider.getThreadStatus() + ":");
        // Reset before setVisible, which blocks while a modal dialog is open; when modal is false,
        // the call returns at once and the flag stays true until OK is pressed.
        cancelled = true;
        setModal(modal);
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    private void close(boolean cancel) {
        cancelled = cancel;
        setVisible(false);
    }

    boolean isCancelled() {
        return cancelled;
    }

    List<MethodNode<MethodInfo>> getSelectedNodes() {
        // The selected nodes in list order, empty if none is selected.
        return list.getSelectedValuesList();
    }
}

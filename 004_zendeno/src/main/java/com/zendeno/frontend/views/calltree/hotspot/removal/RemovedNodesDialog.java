/*
 * Builds a window around a scrollable list of removed nodes with a Close button; setNodes replaces
 * what the list shows. Close only hides the dialog, so the same instance can be filled and shown
 * again.
 */
package com.zendeno.frontend.views.calltree.hotspot.removal;

import com.ejt.framework.gui.AppWindow;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lists all removed nodes of a view.
 */
public class RemovedNodesDialog extends JDialog
{
    private final JList<RemovedNode> list = new JList<RemovedNode>();

    public RemovedNodesDialog(AppWindow owner, boolean modal)
    {
        // A null owner gives a dialog without a parent window; modal blocks input to the whole
        // application until the dialog is hidden.
        super(owner == null ? null : owner.getWindow(), "Removed Nodes", modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        list.setCellRenderer(new RemovedNodeRenderer());
        JButton close = new JButton("Close");
        close.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel();
        buttons.add(close);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(500, 400);
        // Centres over the owner, or on screen when there is none.
        setLocationRelativeTo(getOwner());
    }

    public void setNodes(List<RemovedNode> nodes)
    {
        // The list shows a fresh array, so later changes to the passed list do not reach it.
        list.setListData(nodes.toArray(new RemovedNode[0]));
    }
}

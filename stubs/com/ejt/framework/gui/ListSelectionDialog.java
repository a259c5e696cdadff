// Stand-in for the maker's GUI framework (not available): a modal dialog to pick items of a list.
package com.ejt.framework.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class ListSelectionDialog<T> extends JDialog {
    private final JList<T> list = new JList<>();
    private final JButton okButton = new JButton("OK");
    private boolean cancelled = true;

    /**
     * @param helpId help topic, or null
     * @param message text above the list, or ""
     */
    public ListSelectionDialog(AppWindow owner, String helpId, String title, String message, int width, int height) {
        super(owner == null ? null : owner.getWindow(), title, ModalityType.APPLICATION_MODAL);
        setSize(width, height);
        setupComponents();
        JPanel header = new JPanel(new MigLayout("insets 0", "[grow]", getRowConstraints()));
        addHeaderComponents(header);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton cancelButton = new JButton("Cancel");
        okButton.addActionListener(e -> close(false));
        cancelButton.addActionListener(e -> close(true));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(header, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        setLocationRelativeTo(owner == null ? null : owner.getWindow());
    }

    private void close(boolean cancel) {
        cancelled = cancel || list.isSelectionEmpty();
        setVisible(false);
    }

    protected boolean allowsMultipleSelection() {
        return true;
    }

    protected void setupComponents() {
        list.setSelectionMode(allowsMultipleSelection() ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                : ListSelectionModel.SINGLE_SELECTION);
    }

    protected String getRowConstraints() {
        return "[][]";
    }

    protected void addHeaderComponents(JPanel panel) {
    }

    public JList<T> getList() {
        return list;
    }

    public void setItems(List<T> items) {
        DefaultListModel<T> model = new DefaultListModel<>();
        items.forEach(model::addElement);
        list.setModel(model);
        if (!items.isEmpty()) {
            list.setSelectedIndex(0);
        }
    }

    /** The chosen items, empty when the dialog was cancelled. */
    public List<T> getSelectedItems() {
        return cancelled ? List.of() : list.getSelectedValuesList();
    }

}

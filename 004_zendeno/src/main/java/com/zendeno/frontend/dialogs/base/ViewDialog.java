/*
 * Serves as the base for modal dialogs owned by the frontend window. A subclass gives title, view
 * id, content and size through the abstract methods, and initDialog lays out the content above a
 * row with the extra panel on the left and a right-aligned Close button. The constructor does not
 * build the layout, so the subclass must call initDialog.
 */
package com.zendeno.frontend.dialogs.base;

import com.zendeno.frontend.FrontendController;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A modal dialog of the frontend window that edits a view's data as the user goes: the content, an
 * extra panel for the subclass and a Close button.
 */
public abstract class ViewDialog extends JDialog {
    private final JPanel extraPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

    protected ViewDialog(FrontendController frontend) {
        // The controller is used only to find the owner window and is not kept.
        super(frontend.getWindow(), ModalityType.APPLICATION_MODAL);
    }

    protected void initDialog() {
        setTitle(getDialogTitle());
        // Gives the dialog the view id as its component name.
        setName(getViewId());
        JButton close = new JButton("Close");
        // Close goes through setDialogVisible rather than setVisible directly, so an override of
        // setDialogVisible also sees the button.
        close.addActionListener(e -> setDialogVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        JPanel south = new JPanel(new BorderLayout());
        south.add(extraPanel, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.EAST);
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(createContent(), BorderLayout.CENTER);
        panel.add(south, BorderLayout.SOUTH);
        getContentPane().add(panel);
        getRootPane().setDefaultButton(close);
        setSize(getDefaultWidth(), getDefaultHeight());
        // Centres on the owner after sizing, so the final size is used.
        setLocationRelativeTo(getOwner());
    }

    protected JComponent getExtraPanel() {
        return extraPanel;
    }

    public void setDialogVisible(boolean visible) {
        setVisible(visible);
    }

    protected abstract String getViewId();

    protected abstract String getDialogTitle();

    protected abstract JComponent createContent();

    protected abstract int getDefaultWidth();

    protected abstract int getDefaultHeight();
}

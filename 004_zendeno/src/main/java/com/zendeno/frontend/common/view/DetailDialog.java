/*
 * Serves as the base for modal detail dialogs owned by the frontend window. A subclass supplies
 * title, subtitle, content and size through the abstract methods, and init assembles them: the
 * subtitle on top when there is one, the content in the centre, and the footer with a Close button
 * at the bottom. The constructor builds nothing, so a subclass must call init itself, after the
 * fields its overrides read are set.
 */
package com.zendeno.frontend.common.view;

import com.zendeno.frontend.common.JvmInstallProbe;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A dialog of the frontend window that shows details: title, optional subtitle, content and a
 * footer, closed by its button.
 */
public abstract class DetailDialog extends JDialog {
    private final JvmInstallProbe frontend;
    private final JPanel footer = new JPanel(new FlowLayout(FlowLayout.LEFT));

    protected DetailDialog(JvmInstallProbe frontend) {
        // APPLICATION_MODAL blocks input to the application's other windows while the dialog
        // shows.
        super(frontend.getWindow(), ModalityType.APPLICATION_MODAL);
        this.frontend = frontend;
    }

    /**
     * Builds the dialog; subclasses call it once their fields are set.
     */
    protected void init() {
        setTitle(getDialogTitle());
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        // A null subtitle leaves the top area empty.
        if (getSubtitle() != null) {
            panel.add(new JLabel(getSubtitle()), BorderLayout.NORTH);
        }
        panel.add(createContent(), BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        JButton close = new JButton("Close");
        // Close only hides the dialog, so the same instance can be shown again.
        close.addActionListener(e -> setVisible(false));
        south.add(footer, BorderLayout.CENTER);
        south.add(close, BorderLayout.EAST);
        panel.add(south, BorderLayout.SOUTH);
        getContentPane().add(panel);
        // Makes Enter press Close.
        getRootPane().setDefaultButton(close);
        // The size is set before centring, so setLocationRelativeTo places the dialog at its final
        // size.
        setSize(getDefaultWidth(), getDefaultHeight());
        setLocationRelativeTo(getOwner());
    }

    /**
     * Starts as an empty left-aligned row to the left of Close; subclasses add their components to
     * it.
     */
    protected JComponent getFooter() {
        return footer;
    }

    protected JvmInstallProbe getFrontend() {
        return frontend;
    }

    protected abstract int getDefaultWidth();

    protected abstract int getDefaultHeight();

    protected abstract String getSubtitle();

    protected abstract String getDialogTitle();

    protected abstract JComponent createContent();
}

/*
 * A modal dialog offers the HPROF parsing choices in a combo box with OK and Cancel buttons below
 * it. OK wraps the selected choice in a SnapshotOptions and Cancel clears it, and both then hide
 * the dialog. Once the dialog is hidden, getOptions tells the caller what was picked.
 */
package com.zendeno.frontend;

import com.zendeno.core.heap.SnapshotOptions;
import com.zendeno.core.hprof.HprofParsing;

import java.awt.BorderLayout;
import java.awt.Dialog;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Asks how the heap dump of a snapshot is to be read.
 */
public class HeapOptionsDialog extends JDialog {
    private final JComboBox<HprofParsing> parsing = new JComboBox<>(HprofParsing.values());
    /**
     * Null until OK is pressed, and set back to null by Cancel; closing the window by its frame
     * leaves whatever value it had.
     */
    private SnapshotOptions options;

    public HeapOptionsDialog(FrontendController frame) {
        super(frame.getWindow(), "Heap Dump Options", Dialog.ModalityType.APPLICATION_MODAL);
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            // The selection is read only when OK is pressed, so changing the combo box and then
            // cancelling yields no options.
            options = new SnapshotOptions((HprofParsing)parsing.getSelectedItem(), null);
            setVisible(false);
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> {
            options = null;
            setVisible(false);
        });
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(parsing, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // The dialog is packed before it is centred, so the centring uses its final size.
        pack();
        setLocationRelativeTo(frame.getWindow());
    }

    /**
     * @return the options chosen, or null if cancelled
     */
    public SnapshotOptions getOptions() {
        return options;
    }
}

// Stand-in for the maker's GUI framework (not available): an error dialog with a message and a
// details area.
package com.ejt.framework.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ErrorDialog extends JDialog {
    private final JLabel messageLabel = new JLabel();
    private final JTextArea details = new JTextArea(12, 60);

    private ErrorDialog(Window owner) {
        super(owner, "Error", Dialog.ModalityType.APPLICATION_MODAL);
        details.setEditable(false);
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(close);
        getContentPane().add(messageLabel, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(details), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    public static ErrorDialog create(Window owner) {
        return new ErrorDialog(owner);
    }

    public void setMessage(String message) {
        messageLabel.setText(message);
    }

    public void setDetails(String text) {
        details.setText(text);
    }

    public void appendDetails(String text) {
        details.append(text);
    }
}

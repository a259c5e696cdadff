package com.sun.tck.jc.javatest.gui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks the operator to remove a card, or all cards; it stays up until its caller sees them
 * removed or the operator stops the run (Stop).
 */
public class RemoveCardDialog extends BVTDialog {

    protected JLabel messageLabel = new JLabel();

    public RemoveCardDialog(Frame parent, boolean modal) {
        super(parent, modal);
        JPanel buttons = new JPanel();
        buttons.add(stopButton);
        getContentPane().add(messageLabel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    public void setMessage(String message) {
        setTitle(message);
        messageLabel.setText(message);
        pack();
    }
}

package com.sun.tck.jc.javatest.gui;

import com.sun.javacard.cjck.I18n;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Asks the operator to insert a card into a terminal. It stays up until its caller sees the card
 * or the operator cancels the identification of the card (Cancel) or stops the run (Stop).
 */
public class InsertCardDialog extends BVTDialog {

    protected JLabel messageLabel = new JLabel();

    protected JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));

    private boolean isIdentificationCancelled = false;

    public InsertCardDialog(Frame parent, boolean modal) {
        super(parent, modal);
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                isIdentificationCancelled = true;
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(cancelButton);
        buttons.add(stopButton);
        getContentPane().add(messageLabel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    public void setTerminalName(String terminalName) {
        setTitle(terminalName);
        messageLabel.setText(I18n.getString("insert.card.message", terminalName));
        pack();
    }

    /**
     * @param replacement true when the card replaces one taken out; the request reads the same
     *                    either way, as it does on the command line
     */
    public void setReplacement(boolean replacement) {
    }

    public boolean isIdentificationCancelled() {
        return isIdentificationCancelled;
    }
}

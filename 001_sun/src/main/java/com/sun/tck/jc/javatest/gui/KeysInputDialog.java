package com.sun.tck.jc.javatest.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Asks for the ID of the card in a terminal: one of the card store's IDs, or one typed in. OK
 * takes the ID; Stop stops the run. It blocks its caller while it is shown when modal.
 */
public class KeysInputDialog extends BVTDialog {

    protected JLabel terminalLabel = new JLabel();

    protected JComboBox<String> cardIDBox = new JComboBox<String>();

    protected JButton okButton = new JButton(UIManager.getString("OptionPane.okButtonText"));

    private String cardID;

    public KeysInputDialog(Frame parent, boolean modal, Set<String> cardIDs) {
        super(parent, modal);
        setModal(modal);
        if (cardIDs != null) {
            for (String id : cardIDs) {
                cardIDBox.addItem(id);
            }
        }
        cardIDBox.setEditable(true);
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                cardID = (String) cardIDBox.getEditor().getItem();
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(okButton);
        buttons.add(stopButton);
        getContentPane().add(terminalLabel, BorderLayout.NORTH);
        getContentPane().add(cardIDBox, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    public void setTerminalName(String terminalName) {
        setTitle(terminalName);
        terminalLabel.setText(terminalName);
        pack();
    }

    /**
     * @return the ID chosen, null unless OK was pressed
     */
    public String getCardID() {
        return cardID;
    }
}

package com.sun.tck.jc.javatest.gui;

import com.sun.javacard.cjck.I18n;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * Base class for BVT dialogs. Contains Stop button and its functions, handles
 * window closing and contains standard dialog initialization.
 */
public abstract class BVTDialog extends JDialog {

    /** Contains user's decision to close or not to close application */
    private boolean isRunCanceled = false;
    /** Stop application button */
    protected JButton stopButton;

    /**
     * Creates new BVT dialog
     * @param parent parent frame, not used here.
     * @param modal modality flag, not used here.
     */
    public BVTDialog(Frame parent, boolean modal) {
        // The parent and modal arguments are not passed on, so the implicit JDialog() constructor
        // gives a modeless dialog.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        initComponents();
    }

    public boolean isRunCanceled() {
        return isRunCanceled;
    }

    /**
     * When the user closes the window, asks for a confirmation in form of
     * a message with the decision about stop and 2 buttons, and sets up
     * <code>isRunCanceled</code> flag according user's choice.
     * @param e event to process
     */
    @Override
    protected void processWindowEvent(WindowEvent e) {
        // The confirmation runs before super, so the flag is set before the default close
        // operation disposes the window. Closing disposes it only on confirmation.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            confirmClose();
            setDefaultCloseOperation(isRunCanceled ? DISPOSE_ON_CLOSE : DO_NOTHING_ON_CLOSE);
        }

        super.processWindowEvent(e);
    }

    private void initComponents() {
        stopButton = new JButton(I18n.getString("stop.run"));
        stopButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                confirmClose();
                // The dialog is hidden and disposed only on confirmation; declining leaves it
                // open.
                if (isRunCanceled) {
                    setVisible(false);
                    dispose();
                }
            }
        });
    }

    /**
     * Shows message asking is operator decided to prematurely stop tests.
     */
    private void confirmClose() {
        // Each call overwrites the flag, so a later decline clears an earlier confirmation.
        if (CloseDialog.showMessage()) {
            isRunCanceled = true;
        } else {
            isRunCanceled = false;
        }
    }
}

/*
 * Base dialog that, on a window close, asks for confirmation through CloseDialog and records the
 * answer in isRunCanceled for callers to read afterwards.
 */
package com.sun.tck.jc.javatest.gui;

public abstract class BVTDialog extends javax.swing.JDialog {
    
    private boolean isRunCanceled = false;
    
    public BVTDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    }

    @Override
    protected void processWindowEvent(java.awt.event.WindowEvent e) {
        
        if (e.getID() == java.awt.event.WindowEvent.WINDOW_CLOSING) {
            
            if (CloseDialog.showMessage(getTitle()) == false) {
                
                isRunCanceled = false;
                
                // Returning before the superclass call swallows the closing event, so the dialog
                // stays open.
                return;
            }
            
            isRunCanceled = true;
        }
        
        // Passing the event on lets DISPOSE_ON_CLOSE dispose the dialog.
        super.processWindowEvent(e);
    }
    
    public boolean isRunCanceled() {
        return isRunCanceled;
    }
}

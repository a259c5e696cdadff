package com.zendeno.frontend.ssh;

import com.ejt.framework.gui.GuiUtil;
import com.ejt.framework.gui.WindowUtil;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Asks the user what an SSH login needs and the session settings do not hold.
 */
public class SshUserInteraction {

    /**
     * @return the entered password, or null when the user cancels
     */
    public String askPassword(final String destination) {
        try {
            return GuiUtil.callOnEdt(() -> {
                JPasswordField field = new JPasswordField(20);
                int option = JOptionPane.showConfirmDialog(WindowUtil.getActiveWindow(), new Object[] {"Password for " + destination + ":", field},
                        "SSH Login", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                return option == JOptionPane.OK_OPTION ? new String(field.getPassword()) : null;
            });
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return whether the user accepts the key that a host not known yet shows
     */
    public boolean acceptHostKey(final String host, final String keyType, final String fingerprint) {
        try {
            return GuiUtil.callOnEdt(() -> JOptionPane.showConfirmDialog(WindowUtil.getActiveWindow(),
                    "The authenticity of host " + host + " can't be established.\n" + keyType + " key fingerprint is "
                            + fingerprint + ".\nAccept the key and store it in the known hosts file?",
                    "SSH Host Key", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION);
        } catch (Exception e) {
            return false;
        }
    }
}

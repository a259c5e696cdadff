/*
 * Shows the JVM list that the caller got from a RemoteAgentDeployer and lets the user pick one for
 * an attach or a heap dump. The dialog shares the deployer's login with its caller. Switching user
 * sets a new login on the deployer and lists the JVMs again through it. Only if that succeeds are
 * the list and the label naming the login replaced. After the modal setVisible(true) returns,
 * getAttachType and getSelectedJvm give the choice; both are null if no choice has been made yet.
 */
package com.zendeno.frontend.attach.dialog;

import com.zendeno.attach.JvmProcess;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.MessageDialogs;
import com.zendeno.frontend.attach.AttachType;
import com.zendeno.frontend.remote.RemoteAgentDeployer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Chooses a JVM of the remote machine, as the deployer listed it, to profile or to take a heap
 * dump of. "Switch User" lists the JVMs again as another user, through su or sudo.
 */
public class RemoteJvmDialog extends JDialog {
    private final RemoteAgentDeployer deployer;
    private final DefaultListModel<JvmProcess> jvms = new DefaultListModel<>();
    private final JList<JvmProcess> list = new JList<>(jvms);
    private final JLabel loginLabel = new JLabel();
    /**
     * Null until choose succeeds; Cancel leaves it as it was.
     */
    private AttachType attachType;

    public RemoteJvmDialog(FrontendController frame, RemoteAgentDeployer deployer, List<JvmProcess> jvmList) {
        super(frame.getWindow(), "Attach To Remote JVM", Dialog.ModalityType.APPLICATION_MODAL);
        this.deployer = deployer;
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setJvms(jvmList);
        JPanel buttons = new JPanel();
        buttons.add(button("Attach", AttachType.TYPE_ATTACH));
        buttons.add(button("HPROF Heap Dump", AttachType.TYPE_ATTACH_HPROF));
        JButton switchUser = new JButton("Switch User");
        switchUser.addActionListener(e -> switchUser());
        buttons.add(switchUser);
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> setVisible(false));
        buttons.add(cancel);
        getContentPane().add(loginLabel, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(600, 400);
        setLocationRelativeTo(frame.getWindow());
    }

    private JButton button(String text, AttachType type) {
        JButton button = new JButton(text);
        button.addActionListener(e -> choose(type));
        return button;
    }

    private void setJvms(List<JvmProcess> jvmList) {
        jvms.clear();
        for (JvmProcess jvm : jvmList) {
            jvms.addElement(jvm);
        }
        // Reads the login from the deployer at this moment, so it must run after the deployer
        // holds the login the list was made with.
        loginLabel.setText("JVMs of the remote machine, listed as: " + deployer.getLogin());
    }

    /**
     * Closes the dialog with this choice, if a JVM is selected.
     */
    public void choose(AttachType type) {
        // Without a selection, the click does nothing and the dialog stays open.
        if (list.getSelectedValue() != null) {
            attachType = type;
            setVisible(false);
        }
    }

    public List<JvmProcess> getJvms() {
        // Copies the model's current elements into a new list, so later changes to the dialog do
        // not show in it.
        return Collections.list(jvms.elements());
    }

    public void select(JvmProcess jvm) {
        // Finds the element by equals and scrolls the list to it.
        list.setSelectedValue(jvm, true);
    }

    private void switchUser() {
        JComboBox<RemoteAgentDeployer.EscalationMode> mode = new JComboBox<>(RemoteAgentDeployer.EscalationMode.values());
        // The form starts from the deployer's current mode and user; the password always starts
        // empty.
        mode.setSelectedItem(deployer.getLogin().getMode());
        JTextField user = new JTextField(deployer.getLogin().getUser(), 14);
        JPasswordField password = new JPasswordField(14);
        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
        panel.add(new JLabel("Mode:"));
        panel.add(mode);
        panel.add(new JLabel("User:"));
        panel.add(user);
        panel.add(new JLabel("Password:"));
        panel.add(password);
        // Any answer but OK, including closing the form, leaves the login and the list unchanged.
        if (JOptionPane.showConfirmDialog(this, panel, "Switch User", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        switchUser(new RemoteAgentDeployer.LoginSettings((RemoteAgentDeployer.EscalationMode) mode.getSelectedItem(),
                user.getText().trim(), new String(password.getPassword())));
    }

    /**
     * Lists the JVMs as the given user; on failure the login stays as it was.
     */
    public void switchUser(RemoteAgentDeployer.LoginSettings login) {
        RemoteAgentDeployer.LoginSettings previous = deployer.getLogin();
        deployer.setLogin(login);
        try {
            // listJvms runs before setJvms, so when it throws, neither the list nor the label
            // changes, and each catch only has to put the previous login back. The specific
            // exceptions come first, since the catch of Exception would take them too.
            setJvms(deployer.listJvms());
        } catch (RemoteAgentDeployer.PasswordRejectedException e) {
            deployer.setLogin(previous);
            MessageDialogs.showError(this, "Password error", "The password for the user " + login.getUser() + " is incorrect.", 0);
        } catch (RemoteAgentDeployer.SuAccessDeniedException e) {
            deployer.setLogin(previous);
            MessageDialogs.showError(this, "Switch user error", "Either the password is incorrect or .zendeno10/agent is "
                    + "not accessible for the su user.", 0);
        } catch (Exception e) {
            deployer.setLogin(previous);
            MessageDialogs.showError(this, "Switch user error", "The JVMs could not be listed as " + login + ".\n\nThe error message was: " + e.getMessage(), 0);
        }
    }

    public AttachType getAttachType() {
        return attachType;
    }

    public JvmProcess getSelectedJvm() {
        // Gated on attachType, so a selection made before Cancel on a first showing is not taken
        // as a choice.
        return attachType == null ? null : list.getSelectedValue();
    }
}

/*
 * Builds a modal dialog that lists the local JVMs, except the running one, and holds the fields
 * for a remote connection. Each opening resets the cancelled flag and reloads the list. Each
 * choice button goes through choose, which records the type and hides the dialog, so the blocking
 * setVisible(true) returns. The caller then reads isCancelled and getAttachType, and then either
 * getSelectedJvm or getRemoteSession, which turns the remote fields into a Session.
 */
package com.zendeno.frontend.attach.dialog;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;
import com.zendeno.attach.JvmProcess;
import com.zendeno.config.Session;
import com.zendeno.config.session.RemoteConnectionType;
import com.zendeno.config.session.SessionType;
import com.zendeno.config.ssh.SshSettings;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.attach.AttachType;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Chooses what a local attach session goes to: a JVM of this machine to profile or to take a
 * heap dump of, or a remote JVM: by host and port, or over SSH, directly or through a proxy.
 */
public class AttachDialog extends JDialog {
    /**
     * Refilled by reload at each opening; the JList shares this model, so clearing it also drops
     * the selection.
     */
    private final DefaultListModel<JvmProcess> jvms = new DefaultListModel<>();
    private final JList<JvmProcess> list = new JList<>(jvms);
    private final JComboBox<RemoteConnectionType> connectionBox = new JComboBox<>(RemoteConnectionType.values());
    private final JCheckBox proxyBox = new JCheckBox();
    /**
     * The remote fields start with these texts and are never reset, so what the user typed stays
     * for the next opening of the same dialog.
     */
    private final JTextField hostField = new JTextField("localhost", 14);
    private final JTextField portField = new JTextField("8849", 5);
    private final JTextField sshHostField = new JTextField(14);
    private final JTextField sshPortField = new JTextField("22", 5);
    private final JTextField sshUserField = new JTextField(14);
    private final JPasswordField sshPasswordField = new JPasswordField(14);
    private final JTextField proxyHostField = new JTextField(14);
    private final JTextField proxyPortField = new JTextField("1080", 5);
    /**
     * Set only by choose and never reset, so after a cancelled reopening it still holds the
     * earlier choice; read isCancelled first.
     */
    private AttachType attachType;
    /**
     * Stays true unless choose ran since the dialog was last shown; Cancel and closing the window
     * only hide it.
     */
    private boolean cancelled = true;

    public AttachDialog(FrontendController frame) {
        super(frame.getWindow(), "Attach To JVM", Dialog.ModalityType.APPLICATION_MODAL);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Four columns hold two label-field pairs per row, so the ten pairs fill five rows; the
        // loop pairs labels[i] with fields[i], so both arrays must keep the same order and length.
        JPanel remote = new JPanel(new GridLayout(0, 4, 5, 5));
        String[] labels = {"Connection:", "Proxy:", "Remote host:", "Port:", "SSH host:", "SSH port:", "SSH user:",
            "SSH password:", "Proxy host:", "Proxy port:"};
        JComponent[] fields = {connectionBox, proxyBox, hostField, portField, sshHostField, sshPortField, sshUserField,
            sshPasswordField, proxyHostField, proxyPortField};
        for (int i = 0; i < labels.length; i++) {
            remote.add(new JLabel(labels[i]));
            remote.add(fields[i]);
        }
        JPanel buttons = new JPanel();
        buttons.add(button("Attach", AttachType.TYPE_ATTACH));
        buttons.add(button("HPROF Heap Dump", AttachType.TYPE_ATTACH_HPROF));
        buttons.add(button("Attach Remote", AttachType.TYPE_ATTACH_REMOTE));
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> setVisible(false));
        buttons.add(cancel);
        JPanel south = new JPanel(new BorderLayout());
        south.add(remote, BorderLayout.NORTH);
        south.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        setSize(600, 480);
        setLocationRelativeTo(frame.getWindow());
    }

    private JButton button(String text, AttachType type) {
        JButton button = new JButton(text);
        button.addActionListener(e -> choose(type));
        return button;
    }

    /**
     * Closes the dialog with this choice; a local choice needs a selected JVM.
     */
    public void choose(AttachType type) {
        // A local attach or heap dump needs a JVM from the list; with none selected, the click is
        // ignored and the dialog stays open. A remote attach needs no selection.
        if (type != AttachType.TYPE_ATTACH_REMOTE && list.getSelectedValue() == null) {
            return;
        }
        attachType = type;
        cancelled = false;
        setVisible(false);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Reset before super.setVisible, because for this application-modal dialog that call
            // blocks until the dialog is hidden again. The reload makes the list show the JVMs
            // running at this opening.
            cancelled = true;
            reload();
        }
        super.setVisible(visible);
    }

    /**
     * Lists the JVMs of this machine, except this one.
     */
    public void reload() {
        jvms.clear();
        // The pid of the running process as a string, compared with each JVM's id so that the
        // frontend does not list itself.
        String self = String.valueOf(ProcessHandle.current().pid());
        for (JvmProcess jvm : listJvms()) {
            if (!jvm.getId().equals(self)) {
                jvms.addElement(jvm);
            }
        }
    }

    private static List<JvmProcess> listJvms() {
        List<JvmProcess> result = new ArrayList<>();
        for (VirtualMachineDescriptor descriptor : VirtualMachine.list()) {
            try {
                result.add(JvmProcess.forDescriptor(descriptor));
            } catch (IOException e) {
                // gone meanwhile
            }
        }
        return result;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public AttachType getAttachType() {
        return attachType;
    }

    public JvmProcess getSelectedJvm() {
        return list.getSelectedValue();
    }

    /**
     * @return a remote attach session as entered: the connection, host and port, SSH login and
     *         proxy
     */
    public Session getRemoteSession() {
        // Builds a new Session on each call from the fields' current contents; the SSH and proxy
        // values are filled in whatever connection type is chosen and whether or not the proxy box
        // is ticked.
        Session session = new Session();
        session.setSessionType(SessionType.REMOTE_ATTACH);
        session.setRemoteConnectionType((RemoteConnectionType) connectionBox.getSelectedItem());
        session.setHost(hostField.getText().trim());
        session.setPort(port(portField, 8849));
        SshSettings ssh = new SshSettings();
        ssh.setHost(sshHostField.getText().trim());
        ssh.setPort(port(sshPortField, 22));
        ssh.setUser(sshUserField.getText().trim());
        ssh.setPassword(new String(sshPasswordField.getPassword()));
        session.setSshSettings(ssh);
        session.setProxyEnabled(proxyBox.isSelected());
        session.setProxyHost(proxyHostField.getText().trim());
        session.setProxyPort(port(proxyPortField, 1080));
        return session;
    }

    /**
     * Parses the trimmed text and falls back on the default for anything that is not an int: "
     * 9000 " gives 9000, while "" or "90a" gives the default, such as 8849 for the remote port.
     */
    private static int port(JTextField field, int defaultPort) {
        try {
            return Integer.parseInt(field.getText().trim());
        } catch (NumberFormatException e) {
            return defaultPort;
        }
    }
}

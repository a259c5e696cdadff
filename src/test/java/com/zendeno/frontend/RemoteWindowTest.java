/*
 * Tests remote attach from the window over SSH to a server on this machine, with a separate child
 * JVM as the target. Shared state is set up once: the SSH server rooted in the temporary folder,
 * the target JVM, the window, and user.home pointed into that folder, which end restores.
 * startRemoteSshSession fills the attach dialog's SSH fields and answers the host key question
 * only when no known_hosts file exists yet. attachOverSsh then picks the target by pid in the
 * remote JVM dialog. Each test ends its session, while the window and the target stay for the next
 * test.
 */
package com.zendeno.frontend;

import static com.zendeno.standin.StandInAgentFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.attach.ChildJvm;
import com.zendeno.attach.JvmProcess;
import com.zendeno.config.session.RemoteConnectionType;
import com.zendeno.config.session.SessionType;
import com.zendeno.config.ssh.SshSettings;
import com.zendeno.frontend.attach.AttachType;
import com.zendeno.frontend.attach.dialog.RemoteJvmDialog;
import com.zendeno.frontend.remote.LocalSshServer;
import com.zendeno.frontend.view.OverviewView;
import com.zendeno.standin.StandInAgentFixture;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The remote attach from the window's start, under a display: the attach dialog's remote choice
 * goes over SSH to this machine (see LocalSshServer), and a JVM started for the run is the remote
 * JVM. The user's home is a folder of the run: the first login accepts the server's key, and the
 * logins after it find the key stored there.
 */
class RemoteWindowTest {
    @TempDir
    static Path dir;
    private static LocalSshServer ssh;
    private static FrontendController frame;
    private static Process target;
    private static String userHome;

    @BeforeAll
    static void start() throws Exception {
        ssh = new LocalSshServer(dir);
        target = ChildJvm.startTarget("ssh-window-target");
        frame = StandInAgentFixture.openWindow(dir.toFile());
        // setProperty returns the previous value, which is kept so end can restore it.
        userHome = System.setProperty("user.home", dir.resolve("user").toString());
    }

    @AfterAll
    static void end() throws Exception {
        // user.home is restored before the window closes, and the target and the server are
        // stopped last.
        System.setProperty("user.home", userHome);
        StandInAgentFixture.closeWindow(frame);
        target.destroyForcibly();
        ssh.stop();
    }

    @AfterEach
    void stop() throws Exception {
        StandInAgentFixture.endSession(frame);
    }

    /** The field beside the label in the container. */
    private static Component beside(Container container, String label) {
        List<Component> components = Arrays.asList(container.getComponents());
        for (Component c : components) {
            // Searches depth first for a JLabel with exactly this text and returns the next child
            // of the same container. This assumes each field is added right after its label; a
            // label that is the last child makes get throw IndexOutOfBoundsException.
            if (c instanceof JLabel && label.equals(((JLabel) c).getText())) {
                return components.get(components.indexOf(c) + 1);
            }
            // Nested containers are searched before the next sibling. The method returns null only
            // when no label anywhere matches.
            Component found = c instanceof Container ? beside((Container) c, label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Starts the session and chooses the remote attach over SSH in the attach dialog, with the
     * login of this machine's SSH server and the password; accepts the server's key if no key is
     * stored yet.
     */
    private static void startRemoteSshSession(String password) throws Exception {
        // This is checked before starting, because the first login writes known_hosts, and only
        // then does a key question need an answer.
        boolean known = Files.exists(dir.resolve("user/.ssh/known_hosts"));
        EventQueue.invokeAndWait(() -> frame.getSession().setSessionType(SessionType.LOCAL_ATTACH));
        EventQueue.invokeLater(frame::startSession);
        // waitFor returns the dialog once the lookup finds it.
        Dialog dialog = waitFor("attach dialog", () -> StandInAgentFixture.dialog("Attach To JVM"));
        SshSettings login = ssh.settings(password);
        EventQueue.invokeAndWait(() -> {
            ((JComboBox<?>) beside(dialog, "Connection:")).setSelectedItem(RemoteConnectionType.SSH);
            ((JTextField) beside(dialog, "SSH host:")).setText(login.getHost());
            ((JTextField) beside(dialog, "SSH port:")).setText(String.valueOf(login.getPort()));
            ((JTextField) beside(dialog, "SSH user:")).setText(login.getUser());
            ((JTextField) beside(dialog, "SSH password:")).setText(login.getPassword());
            // All fields are set and the button is clicked in one event-thread task, so the dialog
            // reads complete settings.
            StandInAgentFixture.find(dialog, JButton.class, "Attach Remote").doClick();
        });
        if (!known) {
            Dialog question = waitFor("host key question", () -> StandInAgentFixture.dialog("SSH Host Key"));
            // Setting YES on the option pane closes the question as if Yes had been clicked, and
            // the server's key is then stored.
            EventQueue.invokeAndWait(() -> StandInAgentFixture.find(question, JOptionPane.class, null).setValue(JOptionPane.YES_OPTION));
        }
    }

    /**
     * Starts the SSH session from the attach dialog and chooses the target in the remote JVM
     * dialog.
     */
    private static void attachOverSsh(AttachType type) throws Exception {
        // Gives the SSH server a new home before the login.
        ssh.newHome();
        startRemoteSshSession(LocalSshServer.PASSWORD);
        RemoteJvmDialog dialog = (RemoteJvmDialog) waitFor("remote JVMs", () -> StandInAgentFixture.dialog("Attach To Remote JVM"));
        EventQueue.invokeAndWait(() -> {
            // Selects the JVM whose id equals the target's pid. If none matches, choose runs with
            // whatever the dialog had selected.
            for (JvmProcess jvm : dialog.getJvms()) {
                if (jvm.getId().equals(String.valueOf(target.pid()))) {
                    dialog.select(jvm);
                }
            }
            dialog.choose(type);
        });
    }

    @Test
    void sshAttachConnectsThroughTheTunnelAndShowsData() throws Exception {
        attachOverSsh(AttachType.TYPE_ATTACH);
        OverviewView overview = frame.getViewManager().getView(OverviewView.class);
        waitFor("connected", () -> frame.getSessionController().isConnected());
        waitFor("threads", () -> overview.getThreadNames().contains("main"));
    }

    @Test
    void hprofDumpOfTheRemoteJvmIsFetched() throws Exception {
        // The HPROF attach type leads to a file chooser for the dump's destination instead of a
        // live session.
        attachOverSsh(AttachType.TYPE_ATTACH_HPROF);
        File hprof = dir.resolve("remote.hprof").toFile();
        JFileChooser chooser = waitFor("file chooser", () -> {
            for (Window window : Window.getWindows()) {
                // Every showing dialog is searched, because the test does not hold the chooser's
                // owner.
                JFileChooser found = window.isShowing() && window instanceof Dialog ? StandInAgentFixture.find((Dialog) window, JFileChooser.class, null) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        });
        EventQueue.invokeAndWait(() -> {
            chooser.setSelectedFile(hprof);
            // approveSelection accepts the chosen file as if the user had confirmed it.
            chooser.approveSelection();
        });
        // Waiting for more than 12 bytes ensures the header can be read in full below.
        waitFor("dump", () -> hprof.length() > 12);
        assertEquals("JAVA PROFILE", new String(Files.readAllBytes(hprof.toPath()), 0, 12, "US-ASCII"));
    }

    @Test
    void wrongSshPasswordIsRefused() throws Exception {
        Path home = ssh.newHome();
        startRemoteSshSession("wrong");
        Dialog error = waitFor("error", () -> StandInAgentFixture.dialog("Connection failed"));
        // valueOf also covers a message that is not a String.
        String message = String.valueOf(StandInAgentFixture.find(error, JOptionPane.class, null).getMessage());
        assertTrue(message.contains("authentication"), message);
        assertFalse(frame.getSessionController().isConnected());
        // The refused login leaves no .zendeno10 folder in the server's new home.
        assertFalse(Files.exists(home.resolve(".zendeno10")));
    }
}

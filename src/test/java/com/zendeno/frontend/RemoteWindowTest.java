package com.zendeno.frontend;

import static com.zendeno.standin.StandInAgentFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zendeno.attach.ChildJvm;
import com.zendeno.attach.JvmProcess;
import com.zendeno.config.Session;
import com.zendeno.config.session.RemoteConnectionType;
import com.zendeno.config.session.SessionType;
import com.zendeno.frontend.attach.AttachType;
import com.zendeno.frontend.attach.dialog.RemoteJvmDialog;
import com.zendeno.frontend.remote.LocalSshServer;
import com.zendeno.frontend.view.OverviewView;
import com.zendeno.standin.StandInAgentFixture;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The remote attach from the window's start, under a display: the session goes over SSH to this
 * machine (see LocalSshServer), and a JVM started for the run is the remote JVM.
 */
class RemoteWindowTest {
    @TempDir
    static Path dir;
    private static LocalSshServer ssh;
    private static FrontendController frame;
    private static Process target;

    @BeforeAll
    static void start() throws Exception {
        ssh = new LocalSshServer(dir);
        target = ChildJvm.startTarget("ssh-window-target");
        frame = StandInAgentFixture.openWindow(dir.toFile());
    }

    @AfterAll
    static void end() throws Exception {
        StandInAgentFixture.closeWindow(frame);
        target.destroyForcibly();
        ssh.stop();
    }

    @AfterEach
    void stop() throws Exception {
        StandInAgentFixture.endSession(frame);
    }

    /**
     * Starts the SSH session and chooses the target in the remote JVM dialog. A wrong password is
     * RemoteAgentDeployerTest's.
     */
    private static void attachOverSsh(AttachType type) throws Exception {
        ssh.newHome();
        EventQueue.invokeAndWait(() -> {
            Session session = frame.getSession();
            session.setSessionType(SessionType.REMOTE_ATTACH);
            session.setRemoteConnectionType(RemoteConnectionType.SSH);
            session.setSshSettings(ssh.settings(LocalSshServer.PASSWORD));
        });
        EventQueue.invokeLater(frame::startSession);
        RemoteJvmDialog dialog = (RemoteJvmDialog) waitFor("remote JVMs", () -> StandInAgentFixture.dialog("Attach To Remote JVM"));
        EventQueue.invokeAndWait(() -> {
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
        attachOverSsh(AttachType.TYPE_ATTACH_HPROF);
        File hprof = dir.resolve("remote.hprof").toFile();
        JFileChooser chooser = waitFor("file chooser", () -> {
            for (Window window : Window.getWindows()) {
                JFileChooser found = window.isShowing() && window instanceof Dialog ? StandInAgentFixture.find((Dialog) window, JFileChooser.class, null) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        });
        EventQueue.invokeAndWait(() -> {
            chooser.setSelectedFile(hprof);
            chooser.approveSelection();
        });
        waitFor("dump", () -> hprof.length() > 12);
        assertEquals("JAVA PROFILE", new String(Files.readAllBytes(hprof.toPath()), 0, 12, "US-ASCII"));
    }
}

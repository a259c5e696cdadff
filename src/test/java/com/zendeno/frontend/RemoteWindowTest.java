package com.zendeno.frontend;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zendeno.attach.ChildJvm;
import com.zendeno.attach.JvmProcess;
import com.zendeno.common.Platform;
import com.zendeno.config.Session;
import com.zendeno.config.session.RemoteConnectionType;
import com.zendeno.config.session.SessionType;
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
import java.util.function.Supplier;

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
        // the window's own agent folder, as an installation has it
        StandInAgentFixture.build(new File(dir.toFile(), "dist/bin/" + Platform.getPlatformDirName(false)));
        System.setProperty("zendeno.baseDir", dir.toString());
        FrontendApplication.main(new String[0]);
        frame = FrontendApplication.getInstance().getOpenFrames().get(FrontendApplication.getInstance().getOpenFrames().size() - 1);
    }

    @AfterAll
    static void end() throws Exception {
        EventQueue.invokeAndWait(() -> frame.close());
        target.destroyForcibly();
        ssh.stop();
    }

    @AfterEach
    void stop() throws Exception {
        EventQueue.invokeAndWait(() -> {
            if (frame.getSessionController().isConnected()) {
                frame.getSessionController().disconnect();
            }
            for (Window window : Window.getWindows()) {
                if (window instanceof Dialog) {
                    window.dispose();
                }
            }
        });
    }

    private static <T> T waitFor(String what, Supplier<T> found) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        for (T result = found.get(); ; result = found.get()) {
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            Thread.sleep(100);
        }
    }

    private static <T extends Component> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            T result = type.isInstance(component) ? type.cast(component)
                    : component instanceof Container ? find((Container) component, type) : null;
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private static Dialog shownDialog(String title) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof Dialog && title.equals(((Dialog) window).getTitle())) {
                return (Dialog) window;
            }
        }
        return null;
    }

    /**
     * Starts the SSH session and chooses the target in the remote JVM dialog.
     */
    private static void attachOverSsh(String password, AttachType type) throws Exception {
        ssh.newHome();
        EventQueue.invokeAndWait(() -> {
            Session session = frame.getSession();
            session.setSessionType(SessionType.REMOTE_ATTACH);
            session.setRemoteConnectionType(RemoteConnectionType.SSH);
            session.setSshSettings(ssh.settings(password));
        });
        EventQueue.invokeLater(frame::startSession);
        if (type != null) {
            RemoteJvmDialog dialog = (RemoteJvmDialog) waitFor("remote JVMs", () -> shownDialog("Attach To Remote JVM"));
            EventQueue.invokeAndWait(() -> {
                for (JvmProcess jvm : dialog.getJvms()) {
                    if (jvm.getId().equals(String.valueOf(target.pid()))) {
                        dialog.select(jvm);
                    }
                }
                dialog.choose(type);
            });
        }
    }

    @Test
    void sshAttachConnectsThroughTheTunnelAndShowsData() throws Exception {
        attachOverSsh(LocalSshServer.PASSWORD, AttachType.TYPE_ATTACH);
        OverviewView overview = frame.getViewManager().getView(OverviewView.class);
        waitFor("connected", () -> frame.getSessionController().isConnected());
        waitFor("threads", () -> overview.getThreadNames().contains("main"));
    }

    @Test
    void hprofDumpOfTheRemoteJvmIsFetched() throws Exception {
        attachOverSsh(LocalSshServer.PASSWORD, AttachType.TYPE_ATTACH_HPROF);
        File hprof = dir.resolve("remote.hprof").toFile();
        JFileChooser chooser = waitFor("file chooser", () -> {
            for (Window window : Window.getWindows()) {
                JFileChooser found = window.isShowing() && window instanceof Dialog ? find((Dialog) window, JFileChooser.class) : null;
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

    @Test
    void wrongPasswordIsRefusedWithTheMessage() throws Exception {
        attachOverSsh("wrong", null);
        waitFor("refusal", () -> shownDialog("Connection failed"));
    }
}

package com.zendeno.frontend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;
import com.zendeno.attach.JvmProcess;
import com.zendeno.common.Platform;
import com.zendeno.config.session.SessionType;
import com.zendeno.frontend.view.OverviewView;
import com.zendeno.standin.StandInAgentFixture;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The profiler's window from its start, under a display (Xvfb in CI): attach, launch, snapshot,
 * HPROF dump and a JVM that exits, each on a JVM the test starts with the agent stand-in.
 */
class FrontendWindowTest {
    private static File dir;
    private static FrontendController frame;
    private Process jvm;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("zendeno-window").toFile();
        StandInAgentFixture.build(new File(dir, "dist/bin/" + Platform.getPlatformDirName(false)));
        System.setProperty("zendeno.baseDir", dir.getPath());
        System.setProperty("zendeno.config", new File(dir, "config.xml").getPath());
        FrontendApplication.main(new String[0]);
        frame = FrontendApplication.getInstance().getOpenFrames().get(0);
    }

    @AfterAll
    static void end() throws Exception {
        EventQueue.invokeAndWait(() -> frame.close());
        System.clearProperty("zendeno.baseDir");
        System.clearProperty("zendeno.config");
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
        StandInAgentFixture.stop(jvm);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            Thread.sleep(100);
        }
    }

    private static JvmProcess find(Process process) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (VirtualMachineDescriptor descriptor : VirtualMachine.list()) {
                if (descriptor.id().equals(String.valueOf(process.pid()))) {
                    return JvmProcess.forDescriptor(descriptor);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("JVM not listed");
    }

    private OverviewView attach() throws Exception {
        jvm = StandInAgentFixture.startJvm();
        JvmProcess process = find(jvm);
        EventQueue.invokeAndWait(() -> {
            frame.getSession().setSessionType(SessionType.LOCAL_ATTACH);
            frame.getSessionController().setAttachableJvm(process);
        });
        EventQueue.invokeLater(frame::startSession);
        OverviewView overview = frame.getViewManager().getView(OverviewView.class);
        waitFor("connected", () -> frame.getSessionController().isConnected());
        waitFor("threads", () -> overview.getThreadNames().contains("main"));
        return overview;
    }

    @Test
    void attachShowsTheJvmsDataThenDisconnectsAndRestarts() throws Exception {
        OverviewView overview = attach();
        assertTrue(overview.getStateText().startsWith("Connected to"));
        assertEquals("Connected", frame.getStatusBar().getStateText());
        waitFor("heap", () -> overview.getHeapText().contains("MB used"));
        waitFor("classes", () -> overview.getClassNames().contains("[B"));

        EventQueue.invokeAndWait(() -> frame.getSessionController().disconnect());
        waitFor("disconnected", () -> "Disconnected".equals(frame.getStatusBar().getStateText()));
        assertFalse(frame.getSessionController().isConnected());

        // the agent stays in the JVM and publishes its port, as the attach dialog would list it
        JvmProcess profiled = find(jvm);
        assertTrue(profiled.isProfiled());
        EventQueue.invokeAndWait(() -> frame.getSessionController().setAttachableJvm(profiled));
        EventQueue.invokeLater(frame::startSession);
        waitFor("restarted", () -> frame.getSessionController().isConnected());
    }

    @Test
    void launchedJvmIsProfiled() throws Exception {
        EventQueue.invokeAndWait(() -> {
            frame.getSession().setSessionType(SessionType.APPLICATION);
            frame.getSession().setMainClass(StandInAgentFixture.ProfiledProgram.class.getName());
            frame.getSession().setClassPath(System.getProperty("java.class.path"));
        });
        EventQueue.invokeLater(frame::startSession);
        OverviewView overview = frame.getViewManager().getView(OverviewView.class);
        waitFor("connected", () -> frame.getSessionController().isConnected());
        waitFor("threads", () -> overview.getThreadNames().contains("main"));
        jvm = frame.getProcess();
        assertEquals(jvm.pid(), frame.getLoadInfo().getPid());
    }

    @Test
    void snapshotIsSavedAndOpenedAgain() throws Exception {
        OverviewView overview = attach();
        waitFor("classes", () -> overview.getClassNames().size() > 10);
        File snapshot = new File(dir, "session.zsnap");
        EventQueue.invokeLater(() -> frame.getSessionController().saveSnapshot(snapshot, false));
        waitFor("saved", () -> "Snapshot was saved successfully".equals(frame.getStatusBar().getNotice()));
        EventQueue.invokeAndWait(() -> frame.getSessionController().disconnect());
        StandInAgentFixture.stop(jvm);

        EventQueue.invokeLater(() -> frame.openSnapshot(snapshot.getPath()));
        waitFor("snapshot open", () -> frame.getSessionController().isSnapshotMode()
                && frame.getSessionController().isConnected());
        waitFor("snapshot data", () -> overview.getClassNames().contains("[B"));
        assertEquals("Snapshot", frame.getStatusBar().getStateText());
    }

    @Test
    void hprofDumpOfTheJvm() throws Exception {
        jvm = StandInAgentFixture.startJvm();
        JvmProcess process = find(jvm);
        File hprof = new File(dir, "dump.hprof");
        boolean[] saved = new boolean[1];
        EventQueue.invokeAndWait(() -> saved[0] = HprofSnapshotTaker.save(
                new FrontendController$2(frame, process), hprof, true, frame.getWindow()));
        assertTrue(saved[0]);
        byte[] header = new byte[12];
        try (java.io.InputStream in = new java.io.FileInputStream(hprof)) {
            in.read(header);
        }
        assertEquals("JAVA PROFILE", new String(header, "US-ASCII"));
    }

    private static boolean dialogShown(String title) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof Dialog && ((Dialog)window).getTitle().equals(title)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void jvmThatExitsEndsTheSessionWithANotice() throws Exception {
        attach();
        jvm.destroy();
        waitFor("session ended", () -> !frame.getSessionController().isConnected());
        assertTrue(frame.isTerminated());
        waitFor("notice", () -> dialogShown("JVM has exited"));
    }

    @Test
    void jvmThatIsKilledIsReportedAsLost() throws Exception {
        attach();
        jvm.destroyForcibly();
        waitFor("session ended", () -> !frame.getSessionController().isConnected());
        waitFor("notice", () -> dialogShown("Connection to the profiled JVM was lost"));
        assertFalse(dialogShown("JVM has exited"));
    }
}

package com.zendeno.frontend;

import static com.zendeno.standin.StandInAgentFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.attach.JvmProcess;
import com.zendeno.config.session.SessionType;
import com.zendeno.core.analysis.filter.CoreThreadStatus;
import com.zendeno.core.command.tree.CpuTreeRequest;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.callgraph.CallGraphView2;
import com.zendeno.frontend.hotspot.RemoveConfig;
import com.zendeno.frontend.view.AllocationView;
import com.zendeno.frontend.view.CpuView;
import com.zendeno.frontend.view.OverviewView;
import com.zendeno.frontend.views.cpu.CpuViewPanel;
import com.zendeno.integrations.commands.SetRecordingCommand;
import com.zendeno.standin.StandInAgentFixture;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The profiler's window from its start, under a display (Xvfb in CI): attach (also headless), the
 * recording state in the views, launch, snapshot, HPROF dump and a JVM that exits, each on a JVM
 * the test starts with the agent stand-in.
 */
class FrontendWindowTest {
    /**
     * Holds the snapshot and HPROF files that the tests write.
     */
    private static File dir;
    private static FrontendController frame;
    /**
     * The current test's JVM, whether the fixture started it or the window launched it. stop ends
     * it after each test.
     */
    private Process jvm;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("zendeno-window").toFile();
        frame = StandInAgentFixture.openWindow(dir);
    }

    @AfterAll
    static void end() throws Exception {
        StandInAgentFixture.closeWindow(frame);
    }

    @AfterEach
    void stop() throws Exception {
        StandInAgentFixture.endSession(frame);
        StandInAgentFixture.stop(jvm);
    }

    /**
     * Starts a JVM, attaches the shared window to it, and returns the overview once it lists the
     * JVM's main thread. By then the agent's data has reached a view, not only a connection.
     */
    private OverviewView attach() throws Exception {
        jvm = StandInAgentFixture.startJvm();
        StandInAgentFixture.attach(frame, jvm);
        OverviewView overview = frame.getViewManager().getView(OverviewView.class);
        waitFor("threads", () -> overview.getThreadNames().contains("main"));
        return overview;
    }

    @Test
    void attachShowsTheJvmsDataThenDisconnectsAndRestarts() throws Exception {
        OverviewView overview = attach();
        // The overview's state line and the status bar both report the connection before anything
        // else is checked.
        assertTrue(overview.getStateText().startsWith("Connected to"));
        assertEquals("Connected", frame.getStatusBar().getStateText());
        waitFor("heap", () -> overview.getHeapText().contains("MB used"));
        // '[B' is the JVM's name for byte arrays, so the class list comes from the profiled JVM.
        waitFor("classes", () -> overview.getClassNames().contains("[B"));

        // Disconnect runs on the event thread and waits for the call to return. The status bar is
        // then polled, because it updates later.
        EventQueue.invokeAndWait(() -> frame.getSessionController().disconnect());
        waitFor("disconnected", () -> "Disconnected".equals(frame.getStatusBar().getStateText()));
        assertFalse(frame.getSessionController().isConnected());

        // the agent stays in the JVM and publishes its port, as the attach dialog would list it
        JvmProcess profiled = StandInAgentFixture.jvm(jvm);
        // The JVM still reports itself as profiled after the disconnect, so the restart can
        // connect to the agent that is already loaded.
        assertTrue(profiled.isProfiled());
        EventQueue.invokeAndWait(() -> frame.getSessionController().setAttachableJvm(profiled));
        // Posted without waiting, so the test thread is free to poll for the connection while the
        // session starts.
        EventQueue.invokeLater(frame::startSession);
        waitFor("restarted", () -> frame.getSessionController().isConnected());
    }

    @Test
    void headlessAttachConnects() throws Exception {
        // Collects exceptions from any thread that has no handler of its own. A failure on the
        // event thread or on a worker thread would otherwise not fail the test.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // Kept so the finally block can put the previous handler back for later tests.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        // The headless flag belongs to the application instance, so the finally block resets it
        // even when the attach throws.
        FrontendApplication.getInstance().setHeadless(true);
        FrontendController[] headless = new FrontendController[1];
        try {
            // a window of its own, whose session has never had a progress dialog
            EventQueue.invokeAndWait(() -> headless[0] = FrontendApplication.getInstance().openNewFrame(false));
            jvm = StandInAgentFixture.startJvm();
            StandInAgentFixture.attach(headless[0], jvm);
        } finally {
            // Ends and closes the headless window whether or not the attach succeeded. The JVM in
            // jvm is still stopped by stop.
            StandInAgentFixture.endSession(headless[0]);
            EventQueue.invokeAndWait(headless[0]::close);
            FrontendApplication.getInstance().setHeadless(false);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // An empty list means no thread threw during the headless attach.
        assertEquals(List.of(), thrown);
    }

    @Test
    void recordingStateShowsInTheViews() throws Exception {
        attach();
        CallGraphView2 graph = frame.getViewManager().getView(CallGraphView2.class);
        AllocationView allocations = frame.getViewManager().getView(AllocationView.class);
        // find with no text gives the allocation view's first JLabel, the notice that must be
        // visible before anything is recorded.
        JLabel noAllocations = StandInAgentFixture.find(allocations, JLabel.class, null);
        // 'recordNotice' is the call graph card expected while CPU data is not recorded.
        waitFor("record notice", () -> "recordNotice".equals(graph.getCurrentCard()));
        assertTrue(noAllocations.isVisible());
        // allocations alone recorded by the window's button, their tab open: the session's timer
        // fills the tree with the program's methods, which takes the label's place
        EventQueue.invokeAndWait(() -> {
            ((AbstractButton) frame.getRecordingControls().getComponent(1)).doClick();
            // Selecting the allocation tab lets the session's timer fill its tree, which is what
            // the wait below checks.
            frame.getViewManager().select(AllocationView.class);
        });
        // (?s) lets .* cross the newlines between node labels. A match needs a
        // ProfiledProgram.main label, then ' - ', text without a comma, ', ', a number and '
        // alloc.'.
        waitFor("allocations recorded", () -> labels(allocations.getPanel()).matches("(?s).*ProfiledProgram\\.main - [^,]+, [0-9]+ alloc\\..*")
                && !noAllocations.isVisible());
        // Clicking only component 1 left CPU recording off.
        assertFalse(frame.getRecordingControls().isCpuSelected());
        // CPU recording switched on as the IDE does it: the window's button and the call graph follow
        EventQueue.invokeAndWait(() -> frame.getHotSpotView().setRecording(new SetRecordingCommand("ide", true)));
        waitFor("CPU recorded", () -> frame.getRecordingControls().isCpuSelected() && !"recordNotice".equals(graph.getCurrentCard()));
    }

    @Test
    void launchedJvmIsProfiled() throws Exception {
        EventQueue.invokeAndWait(() -> {
            // An application session: the window launches ProfiledProgram itself on this test's
            // class path instead of attaching.
            frame.getSession().setSessionType(SessionType.APPLICATION);
            frame.getSession().setMainClass(StandInAgentFixture.ProfiledProgram.class.getName());
            frame.getSession().setClassPath(System.getProperty("java.class.path"));
        });
        EventQueue.invokeLater(frame::startSession);
        OverviewView overview = frame.getViewManager().getView(OverviewView.class);
        waitFor("connected", () -> frame.getSessionController().isConnected());
        waitFor("threads", () -> overview.getThreadNames().contains("main"));
        // The launched process is taken from the window, so stop ends it after the test.
        jvm = frame.getProcess();
        // The pid in the agent's load info matches the launched process, so the session is
        // connected to that JVM.
        assertEquals(jvm.pid(), frame.getLoadInfo().getPid());
    }

    /** The labels of the nodes of a call tree tab, as its renderer shows them. */
    private static String labels(CpuViewPanel panel) {
        JTree tree = panel.getTree();
        StringBuilder labels = new StringBuilder();
        // Preorder visits the root first, then each subtree in order. The root must be a
        // DefaultMutableTreeNode, or the cast throws ClassCastException.
        Enumeration<TreeNode> nodes = ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration();
        while (nodes.hasMoreElements()) {
            TreeNode node = nodes.nextElement();
            // The label comes from the tree's renderer, not from the node's toString, so it
            // matches the text on screen. The renderer must return a JLabel for the cast to hold.
            labels.append(((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, false,
                    node.isLeaf(), 0, false)).getText()).append('\n');
        }
        return labels.toString();
    }

    @Test
    void snapshotIsSavedAndOpenedAgain() throws Exception {
        OverviewView overview = attach();
        waitFor("classes", () -> overview.getClassNames().size() > 10);
        // CPU and allocations recorded by the window's buttons, their trees shown in the CPU tab
        EventQueue.invokeAndWait(() -> {
            // Every component of the recording controls is cast to a button and clicked, which
            // switches on CPU and allocation recording together.
            for (Component button : frame.getRecordingControls().getComponents()) {
                ((AbstractButton) button).doClick();
            }
            frame.getViewManager().select(CpuView.class);
        });
        // 'busy' and 'main' must appear in the rendered trees before saving, so the snapshot holds
        // recorded calls and allocations.
        waitFor("CPU tree", () -> labels(frame.getViewManager().getView(CpuView.class).getPanel()).contains("busy"));
        waitFor("allocation tree", () -> labels(frame.getViewManager().getView(AllocationView.class).getPanel()).contains("main"));
        File snapshot = new File(dir, "session.zsnap");
        // Posted without waiting, so the test does not block while the save runs. The status bar
        // notice is the sign that it is done.
        EventQueue.invokeLater(() -> frame.getSessionController().saveSnapshot(snapshot, false));
        waitFor("saved", () -> "Snapshot was saved successfully".equals(frame.getStatusBar().getNotice()));
        // Disconnecting and stopping the JVM before reopening means the data shown next can only
        // come from the file.
        EventQueue.invokeAndWait(() -> frame.getSessionController().disconnect());
        StandInAgentFixture.stop(jvm);

        // the window started with the snapshot file shows what was recorded
        FrontendApplication.main(new String[] {snapshot.getPath()});
        FrontendController opened = FrontendApplication.getInstance().getLastFrame();
        try {
            OverviewView openedOverview = opened.getViewManager().getView(OverviewView.class);
            // A snapshot session reports both snapshot mode and connected, so both are polled
            // together.
            waitFor("snapshot open", () -> opened.getSessionController().isSnapshotMode()
                    && opened.getSessionController().isConnected());
            waitFor("snapshot data", () -> openedOverview.getClassNames().contains("[B"));
            // The status bar reports 'Snapshot' for a window opened from a file.
            assertEquals("Snapshot", opened.getStatusBar().getStateText());
            waitFor("snapshot CPU tree", () -> labels(opened.getViewManager().getView(CpuView.class).getPanel()).contains("busy"));
            waitFor("snapshot allocation tree", () -> labels(opened.getViewManager().getView(AllocationView.class).getPanel()).contains("main"));
            // the call graph of the running threads, as New Call Graph calculates it
            List<String> graphed = new CopyOnWriteArrayList<>();
            // The last argument receives the built graph and adds each node's method name. A
            // thread-safe list is used because the test thread reads it while polling.
            opened.getViewManager().getView(CallGraphView2.class).calculateGraph(
                    new CpuTreeRequest(null, GroupingMode.METHOD, CoreThreadStatus.RUNNING, null), null, null,
                    new RemoveConfig(), graph -> graph.getNodeMap().forEachValue(node -> graphed.add(node.getMethod().getMethodName())));
            waitFor("snapshot call graph", () -> graphed.contains("busy"));
        } finally {
            // The extra window is closed even when a wait fails, so it does not stay open beside
            // the shared one.
            EventQueue.invokeAndWait(opened::close);
        }
    }

    @Test
    void hprofDumpOfTheJvm() throws Exception {
        // There is no attach here: the dump is taken straight from the process through the
        // callback.
        jvm = StandInAgentFixture.startJvm();
        JvmProcess process = StandInAgentFixture.jvm(jvm);
        File hprof = new File(dir, "dump.hprof");
        LocalHprofSaveCallback callback = new LocalHprofSaveCallback(frame, process);
        boolean[] saved = new boolean[1];
        // The save runs on the event thread with the window as parent, and its boolean result
        // comes back through the array.
        EventQueue.invokeAndWait(() -> saved[0] = HprofSnapshotTaker.save(callback, hprof, true, frame.getWindow()));
        assertTrue(saved[0]);
        // 'JAVA PROFILE' opens the HPROF header, so the first twelve bytes show that a real dump
        // was written.
        assertEquals("JAVA PROFILE", new String(Files.readAllBytes(hprof.toPath()), 0, 12, "US-ASCII"));

        // a dump into a folder that is not there is reported, not thrown
        FrontendApplication.getInstance().setHeadless(true);
        try {
            // call returns false when the target folder does not exist, instead of throwing.
            assertFalse(new HeapDumpTask(callback, new File(dir, "missing/heap.hprof"), true).call());
        } finally {
            FrontendApplication.getInstance().setHeadless(false);
        }
    }

    @Test
    void jvmThatExitsEndsTheSessionWithANotice() throws Exception {
        attach();
        // destroy asks the process to end normally, unlike destroyForcibly in the next test. The
        // window then marks itself terminated and shows the exit notice.
        jvm.destroy();
        waitFor("session ended", () -> !frame.getSessionController().isConnected());
        assertTrue(frame.isTerminated());
        waitFor("notice", () -> StandInAgentFixture.dialog("JVM has exited"));
    }

    @Test
    void jvmThatIsKilledIsReportedAsLost() throws Exception {
        attach();
        // After a forced kill, only the lost-connection notice appears. The exit notice must be
        // absent, which the assertNull checks.
        jvm.destroyForcibly();
        waitFor("session ended", () -> !frame.getSessionController().isConnected());
        waitFor("notice", () -> StandInAgentFixture.dialog("Connection to the profiled JVM was lost"));
        assertNull(StandInAgentFixture.dialog("JVM has exited"));
    }
}

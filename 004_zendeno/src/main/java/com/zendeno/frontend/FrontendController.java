package com.zendeno.frontend;

import com.ejt.framework.gui.ApplicationFrame;
import com.ejt.framework.gui.GuiUtil;
import com.zendeno.attach.JvmProcess;
import com.zendeno.config.Session;
import com.zendeno.config.session.StartupOptions;
import com.zendeno.core.analysis.filter.CoreThreadStatus;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.command.tree.CpuTreeRequest;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.Connection;
import com.zendeno.core.comm.NotConnectedException;
import com.zendeno.core.comm.SnapshotTarget;
import com.zendeno.core.commands.request.InstrumentationMode;
import com.zendeno.core.comm.data.CpuTreeUpdateData;
import com.zendeno.core.comm.response.LoadInfo;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.action.GcAction;
import com.zendeno.frontend.action.MarkHeapAction;
import com.zendeno.frontend.action.MenuBarManager;
import com.zendeno.frontend.action.SaveSnapshotAction;
import com.zendeno.frontend.common.JvmInstallProbe;
import com.zendeno.frontend.callgraph.CallGraphView;
import com.zendeno.frontend.callgraph.CallGraphView2;
import com.zendeno.frontend.console.Console;
import com.zendeno.frontend.data.CpuManager;
import com.zendeno.frontend.descriptor.kryo.convert.IdeCommunicator;
import com.zendeno.frontend.views.calltree.CallTreeSource;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.DataCommand;
import com.zendeno.integrations.commands.GraphConfiguration;
import com.zendeno.integrations.commands.AttachProfilingCommand;
import com.zendeno.integrations.commands.LoadSnapshotCommand;
import com.zendeno.integrations.commands.ShowErrorCommand;
import com.zendeno.settings.ProfilingSettings;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

/**
 * The profiler's window for one session: it holds the session, the session controller that
 * connects it, the views, the status bar and the actions of its menus.
 */
public class FrontendController implements JvmInstallProbe {
    private static boolean analysisChoiceKept;

    private final ApplicationFrame window;
    private final JPanel mainPanel = new JPanel(new BorderLayout());
    private final StatusBar statusBar = new StatusBar();
    private final Scheduler scheduler = new Scheduler();
    private final SessionController sessionController;
    private final ViewManager viewManager;
    private final MenuBarManager menuBarManager;
    private final RecordingControls recordingControls;
    private Session session;
    private StartupOptions startupOptions;
    private Process process;
    private Console console;
    private LoadInfo loadInfo;
    private File snapshotFile;
    private boolean terminated;
    private boolean closing;
    private boolean disposed;
    private IdeCommunicator ideCommunicator;
    private AbstractProfilingCommand profilingCommand;
    /** Why the attach that the IDE asked for fails when the session starts, or null. */
    private String attachError;
    private final CpuManager cpuManager = new CpuManager(() -> getSessionController().connection,
            InstrumentationMode.SAMPLING);
    private final ProfilingSettings profilingSettings = new ProfilingSettings(() -> snapshotFile != null);
    private volatile CallNode callTree;
    private final CallTreeSource callTreeSource = new CallTreeSource() {
        @Override
        public CallNode getRoot() {
            return callTree;
        }

        /** Asks the agent for the CPU call tree by method; the views show it once it comes. */
        @Override
        public void refresh() {
            try {
                if (sessionController.isConnected()) {
                    sessionController.connection.sendCommand(CommandType.INDEPENDENT_CPU_TREE,
                            new CpuTreeRequest(null, GroupingMode.METHOD, CoreThreadStatus.ALL, null), event -> {
                                if (event.getResponse() instanceof CpuTreeUpdateData) {
                                    callTree = ((CpuTreeUpdateData)event.getResponse()).getCallStackTree();
                                    // the views name the tree's methods from the view host
                                    viewManager.getMethodInfos().putAll(((Connection)event.getSource()).classInfos().descriptors());
                                    java.awt.EventQueue.invokeLater(viewManager::refresh);
                                }
                            });
                }
            } catch (NotConnectedException e) {
                // the session ended meanwhile: the last tree stays
            }
        }
    };

    private final Action sessionAction = action("Start Session", e -> startSession());
    private final Action detachAction = action("Detach", e -> getSessionController().disconnect());
    private final Action settingsAction = action("Apply Settings", e -> getSessionController().applySettings(getWindow()));
    private final Action openAction = action("Open Snapshot ...", e -> chooseSnapshot());
    private final Action saveAction = new SaveSnapshotAction(this::chooseSaveFile);
    private final Action runGcAction = new GcAction(() -> getSessionController().runGarbageCollection());
    private final Action markHeapAction = new MarkHeapAction(() -> getSessionController().markHeapOld());
    private final Action heapDumpAction = action("Save HPROF Heap Dump ...", e -> chooseHprofFile());
    private final Action cpuRecordingAction = action("Record CPU", e -> getSessionController().setRecordCpu(
            getRecordingControls().isCpuSelected()));
    private final Action allocRecordingAction = action("Record Allocations", e -> getSessionController().setRecordAlloc(
            getRecordingControls().isAllocSelected()));
    private final Action threadDumpAction = action("Thread Dump", e -> getSessionController().requestThreadDump(false));
    private final Action triggerAction = action("Enable Triggers", e -> getSessionController().enableTriggers(true));
    private final Action monitorRecordingAction = action("Record Monitors", e -> getSessionController().setRecordMonitors(true));
    private final Action probeRecordingAction = action("Record Probes", e -> { });

    public FrontendController(Session session) {
        this.session = session;
        this.startupOptions = new StartupOptions(session.isRecordCpuOnStart(), session.isRecordAllocOnStart());
        window = new ApplicationFrame("ZendeNo");
        window.setController(this);
        sessionController = new SessionController(this);
        viewManager = new ViewManager(this);
        recordingControls = new RecordingControls(cpuRecordingAction, allocRecordingAction);
        menuBarManager = new MenuBarManager(Arrays.asList(sessionAction, detachAction, openAction, saveAction,
                settingsAction), Arrays.asList(runGcAction, markHeapAction, heapDumpAction, threadDumpAction,
                triggerAction, monitorRecordingAction, probeRecordingAction));
        for (Action action : new Action[] {detachAction, settingsAction, heapDumpAction, threadDumpAction,
                triggerAction, monitorRecordingAction, probeRecordingAction}) {
            action.setEnabled(false);
        }
        window.setJMenuBar(menuBarManager.getMenuBar());
        mainPanel.add(recordingControls, BorderLayout.NORTH);
        mainPanel.add(viewManager, BorderLayout.CENTER);
        mainPanel.add(statusBar, BorderLayout.SOUTH);
        window.getContentPane().add(mainPanel);
        window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        window.setSize(900, 650);
        updateTitle();
    }

    private static Action action(String name, java.util.function.Consumer<ActionEvent> job) {
        return new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                job.accept(e);
            }
        };
    }

    public void show() {
        window.setVisible(true);
    }

    /**
     * Connects the session: attaches or launches as its type says.
     *
     * @return whether a connection was started
     */
    public boolean startSession() {
        if (attachError != null) {
            attachFailed("There was an error while attaching to the selected JVM: " + attachError);
            attachError = null;
            return false;
        }
        return sessionController.connectToJvm();
    }

    /**
     * Says why the attach failed; the IDE that asked for it is told first, and its session ends,
     * before the dialog waits for the user.
     */
    public void attachFailed(String message) {
        if (ideCommunicator != null) {
            ideCommunicator.sendCommand(new ShowErrorCommand(message));
            sessionController.disconnectSession();
        }
        MessageDialogs.showMessage(window, "Attach failed", message, 0);
    }

    /**
     * Ends the session and closes the window.
     */
    public void close() {
        prepareForClose();
        detachSession();
        dispose();
    }

    public void prepareForClose() {
        closing = true;
    }

    public void detachSession() {
        if (sessionController.isConnected()) {
            sessionController.disconnect();
        }
    }

    public void dispose() {
        disposed = true;
        window.dispose();
        FrontendApplication.getInstance().closeFrame(this, false);
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * @return whether the window can take a new session: it is open and has none running
     */
    public boolean isReady() {
        return !disposed && !closing && !sessionController.isConnected();
    }

    public void refresh() {
        viewManager.refresh();
    }

    /**
     * Takes the session that the IDE asks for; it connects with {@link #startSession()}.
     *
     * @return this window
     */
    public FrontendController connect(Session session, AbstractProfilingCommand command,
            IdeCommunicator communicator) {
        this.session = session;
        this.profilingCommand = command;
        this.ideCommunicator = communicator;
        if (command instanceof AttachProfilingCommand) {
            // the JVM the IDE names is attached without the attach dialog; one that is not there
            // fails the attach when the session starts
            String pid = String.valueOf(((AttachProfilingCommand)command).getPid());
            attachError = "no JVM has the process id " + pid + ".";
            for (VirtualMachineDescriptor descriptor : VirtualMachine.list()) {
                if (descriptor.id().equals(pid)) {
                    try {
                        sessionController.setAttachableJvm(JvmProcess.forDescriptor(descriptor));
                        attachError = null;
                    } catch (IOException e) {
                        attachError = e.getMessage();
                    }
                }
            }
        }
        updateTitle();
        return this;
    }

    /**
     * Opens the snapshot that the IDE asks for.
     *
     * @return this window
     */
    public FrontendController openSnapshot(LoadSnapshotCommand command, IdeCommunicator communicator) {
        this.profilingCommand = command;
        this.ideCommunicator = communicator;
        openSnapshot(command.getFile(), false, false, false);
        return this;
    }

    private void chooseSnapshot() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
            openSnapshot(chooser.getSelectedFile().getPath());
        }
    }

    private void chooseSaveFile() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showSaveDialog(window) == JFileChooser.APPROVE_OPTION) {
            sessionController.saveSnapshot(chooser.getSelectedFile(), false);
        }
    }

    private void chooseHprofFile() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showSaveDialog(window) == JFileChooser.APPROVE_OPTION) {
            sessionController.saveHprofSnapshot(chooser.getSelectedFile(), false, false, false, window);
        }
    }

    /**
     * Opens a snapshot file in this window.
     */
    public void openSnapshot(String path) {
        openSnapshot(new File(path), false, false, false);
    }

    /**
     * Opens a snapshot or HPROF file in this window.
     *
     * @param viaHistory whether the file was picked from the recent snapshots
     */
    public void openSnapshot(File file, boolean compressed, boolean optimizedForZip, boolean viaHistory) {
        snapshotFile = file;
        sessionController.connectToJvm(true, file, SnapshotTarget.LOCAL, false, false, null, viaHistory);
    }

    /**
     * Ends the snapshot session: the views drop its data.
     */
    public void closeSnapshot() {
        viewManager.clearViews();
        statusBar.setConnectionState(StatusBar.STATE_DISCONNECTED);
    }

    /**
     * Takes an HPROF heap dump of a local JVM, without profiling it.
     */
    public void startHprofSnapshot(JvmProcess jvm) {
        HprofSnapshotTaker.run(new LocalHprofSaveCallback(this, jvm), window);
    }

    /**
     * Takes a heap dump that was saved: it joins the recent snapshots, and the status bar tells of it.
     *
     * @return whether the file is there
     */
    public boolean saveHprof(File file, boolean overwriteConfirmed, boolean serverTimeline) {
        if (!file.isFile()) {
            return false;
        }
        addRecentSnapshot(file);
        statusBar.show("HPROF heap dump saved to " + file, SaveSnapshotAction.ICON);
        return true;
    }

    /**
     * Asks whether to profile the program the agent describes.
     *
     * @return whether to go on
     */
    public boolean confirmLoadInfo(LoadInfo loadInfo) {
        return true;
    }

    public void prepareSession() {
        viewManager.clearViews();
    }

    public void sessionStarted() {
        terminated = false;
        updateTitle();
        recordingStateChanged();
        viewManager.refresh();
        // a snapshot's data is in the views now, so its progress dialog can go
        if (sessionController.isSnapshotMode()) {
            // no timer refreshes a snapshot: its call tree is asked for once
            callTreeSource.refresh();
            sessionController.hideProgressDialog();
        }
    }

    /**
     * Shows the session's CPU recording state: the Record CPU button and the call graph's record
     * notice follow it, whoever switched it.
     */
    public void recordingStateChanged() {
        GuiUtil.runOnEdt(() -> {
            cpuRecordingAction.putValue(Action.SELECTED_KEY, cpuManager.isRecording());
            viewManager.getView(CallGraphView2.class).recordingStateChanged();
        });
    }

    public void sessionStopped() {
        updateTitle();
        viewManager.refresh();
    }

    public void updateTitle() {
        String state = sessionController.isSnapshotMode() ? "snapshot" : sessionController.isConnected()
                ? "connected" : terminated ? "terminated" : "not connected";
        String name = sessionController.isSnapshotMode() && snapshotFile != null ? snapshotFile.getName()
                : session.getName();
        window.setTitle(name + " [" + state + "] - ZendeNo");
    }

    public void addRecentSnapshot(File file) {
        RecentSnapshots.add(file, new java.util.HashMap<>());
    }

    public static void keepAnalysisChoice() {
        analysisChoiceKept = true;
    }

    public static void showComplexityNotice(Window owner, boolean offerCheckBox) {
        MessageDialogs.showMessage(owner, "Complexity recording",
                "The complexity methods take effect for calls made from now on.", 1);
    }

    @Override
    public ApplicationFrame getWindow() {
        return window;
    }

    public JComponent getMainPanel() {
        return mainPanel;
    }

    public SessionController getSessionController() {
        return sessionController;
    }

    public Session getSession() {
        return session;
    }

    /**
     * @return the session, or null once the window is closing
     */
    public Session getCurrentSession() {
        return closing ? null : session;
    }

    public StartupOptions getStartupOptions() {
        return startupOptions;
    }

    public ViewManager getViewManager() {
        return viewManager;
    }

    public ViewManager getViewHost() {
        return viewManager;
    }

    /**
     * @return the methods that stack traces name
     */
    public ViewHost getStackTraces() {
        return getViewHost();
    }

    public CallTreeSource getCallTreeSource() {
        return callTreeSource;
    }

    /**
     * @return the name that lists of windows show for this one
     */
    public String getDisplayName() {
        return window.getTitle();
    }

    public Icon getIcon() {
        java.util.List<java.awt.Image> images = window.getIconImages();
        return images.isEmpty() ? null : new ImageIcon(images.get(0));
    }

    /**
     * @return the view that the IDE switches recording in and refreshes
     */
    public com.zendeno.frontend.view.CpuView getHotSpotView() {
        return viewManager.getView(com.zendeno.frontend.view.CpuView.class);
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    public StatusBar getNotifier() {
        return statusBar;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public MenuBarManager getMenuBarManager() {
        return menuBarManager;
    }

    public RecordingControls getRecordingControls() {
        return recordingControls;
    }

    /**
     * @return the refresh interval of views, in ms
     */
    public int getDefaultRefreshInterval() {
        return session.getUpdateInterval() * 1000;
    }

    /**
     * @return the IDE link; none unless the IDE started the session
     */
    public IdeCommunicator getIdeCommunicator() {
        return ideCommunicator;
    }

    /**
     * @return what refreshes the IDE's view of the session
     */
    public IdeBridge getIdeBridge() {
        return () -> { };
    }

    /**
     * Brings the IDE's view of the session up to date.
     */
    public interface IdeBridge {
        void refresh();
    }

    public AbstractProfilingCommand getProfilingCommand() {
        return profilingCommand;
    }

    public Object getHeapSnapshot() {
        return null;
    }

    public Process getProcess() {
        return process;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    public Console getConsole() {
        return console;
    }

    public void setConsole(Console console) {
        if (this.console != null) {
            viewManager.remove(this.console.getParent().getParent());
        }
        this.console = console;
        if (console != null) {
            viewManager.addTab("Console", new JScrollPane(console));
        }
    }

    public LoadInfo getLoadInfo() {
        return loadInfo;
    }

    public void setLoadInfo(LoadInfo loadInfo) {
        this.loadInfo = loadInfo;
    }

    public String getSnapshotPath() {
        return snapshotFile == null ? null : snapshotFile.getPath();
    }

    public void setSnapshotFile(File snapshotFile) {
        this.snapshotFile = snapshotFile;
    }

    public void setTerminated(boolean terminated) {
        this.terminated = terminated;
        updateTitle();
    }

    public boolean isTerminated() {
        return terminated;
    }

    public boolean isClosing() {
        return closing;
    }

    public void setCursor(Cursor cursor) {
        window.setCursor(cursor);
    }

    public CpuManager getCpuManager() {
        return cpuManager;
    }

    public ProfilingSettings getSettings() {
        return profilingSettings;
    }

    public ProfilingSettings getProfilingSettings() {
        return profilingSettings;
    }

    /**
     * Sends a graph that the call graph view calculated to the IDE, when one is linked: the graph
     * with its configuration, or the configuration alone when the graph is not grouped by method.
     */
    public void publishGraph(GraphConfiguration.CpuConfiguration configuration, CallGraphView graph) {
        if (ideCommunicator != null) {
            ideCommunicator.send(new DataCommand.MethodGraphDataCommand(graph == null ? null : graph.getMethodGraph(),
                    configuration));
        }
    }

    public Action getSessionAction() {
        return sessionAction;
    }

    public Action getSettingsAction() {
        return settingsAction;
    }

    public Action getSaveAction() {
        return saveAction;
    }

    public Action getRunGcAction() {
        return runGcAction;
    }

    public Action getMarkHeapAction() {
        return markHeapAction;
    }

    public Action getDetachAction() {
        return detachAction;
    }

    public Action getHeapDumpAction() {
        return heapDumpAction;
    }

    public Action getCpuRecordingAction() {
        return cpuRecordingAction;
    }

    public Action getAllocRecordingAction() {
        return allocRecordingAction;
    }

    public Action getThreadDumpAction() {
        return threadDumpAction;
    }

    public Action getTriggerAction() {
        return triggerAction;
    }

    public Action getMonitorRecordingAction() {
        return monitorRecordingAction;
    }

    public Action getProbeRecordingAction() {
        return probeRecordingAction;
    }
}

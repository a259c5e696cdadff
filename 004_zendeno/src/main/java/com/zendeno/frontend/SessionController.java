/*
 * Drives one profiling session in the frontend: it opens a connection to a launched program, to a
 * locally or remotely attached JVM, or to a snapshot file, follows it through a progress dialog,
 * and tears it down again. A connect first runs resetSessionState, then creates the connection in
 * startConnection or startSnapshotConnection, then runs prepareConnectionDialog and
 * monitorConnection. A later CONNECTION_ESTABLISHED event enables the UI and starts the polling
 * timers on the event thread. Session events from the connection enter updateReceived, and data
 * responses pass through dispatchResponse to a one-shot callback stored by request id in
 * pendingCallbacks or, if there is none, to the listeners registered for the response class. Most
 * public methods send one command on the shared connection field, while BlockingRequest,
 * StringResolver and LongResponseHandler turn such asynchronous answers into blocking calls.
 */
package com.zendeno.frontend;

import com.ejt.framework.gui.DialogResult;
import com.ejt.framework.gui.EdtUtil;
import com.ejt.framework.gui.ProgressRunner;
import com.ejt.framework.util.FileSystemUtil;
import com.ejt.framework.util.MemoryUtil;
import com.ejt.framework.util.StringUtil;
import com.zendeno.config.Session;
import com.zendeno.core.comm.NotConnectedException;
import com.zendeno.core.comm.SnapshotTarget;
import com.zendeno.core.comm.event.HeapAnalysisHint;
import com.zendeno.core.comm.impl.IdListListener;
import com.zendeno.core.comm.impl.SnapshotConnection;
import com.zendeno.core.comm.request.HeapFilters;
import com.zendeno.core.comm.request.HeapUsageParams;
import com.zendeno.core.comm.request.HprofDumpParams;
import com.zendeno.core.comm.request.MonitorRecordingParams;
import com.zendeno.core.comm.request.MonitorTagParams;
import com.zendeno.core.comm.request.PayloadHotspotParams;
import com.zendeno.core.comm.request.ProbeEventParams;
import com.zendeno.core.comm.request.SessionSettings;
import com.zendeno.core.comm.request.ThreadDumpParams;
import com.zendeno.core.comm.request.ViewFilterParams;
import com.zendeno.core.comm.request.heap.ReferenceParams;
import com.zendeno.core.comm.request.heap.ToStringParams;
import com.zendeno.core.comm.response.AllObjectsResponse;
import com.zendeno.core.comm.response.ClassInfo;
import com.zendeno.core.comm.response.ClusterCounts;
import com.zendeno.core.comm.response.ConnectionStatusResponse;
import com.zendeno.core.comm.response.DataResponse;
import com.zendeno.core.comm.response.HeapDataset;
import com.zendeno.core.comm.response.LoadInfo;
import com.zendeno.core.comm.response.LongResponse;
import com.zendeno.core.comm.response.ProbeDescriptionsResponse;
import com.zendeno.core.comm.response.SingleHeapItemResponse;
import com.zendeno.core.comm.response.SnapshotSaveResponse;
import com.zendeno.core.comm.response.StringDataResponse;
import com.zendeno.core.cpu.AnalysisOptions;
import com.zendeno.core.heap.JvmtiVersionProvider;
import com.zendeno.core.model.ReferenceFilter;
import com.zendeno.core.model.SearchConfig;
import com.zendeno.core.model.ThreadInfo;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.core.util.collections.LongHashMap;
import com.zendeno.frontend.action.GcAction;
import com.zendeno.frontend.attach.AttachType;
import com.zendeno.frontend.attach.dialog.RemoteJvmDialog;
import com.zendeno.frontend.script.eval.EvaluationOptions;
import com.zendeno.frontend.ssh.SshTunnel;
import com.zendeno.frontend.view.MBeanView;
import com.zendeno.frontend.view.TriggerListener;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.DataCommand;
import com.zendeno.integrations.commands.DataRequestCommand;
import com.zendeno.integrations.commands.ProbeDescriptor;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.SocketFactory;
import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import com.zendeno.frontend.remote.RemoteAgentDeployer;
import com.zendeno.frontend.callgraph.CallGraphView;
import com.zendeno.frontend.descriptor.kryo.convert.GraphRequestHandler;
import com.zendeno.frontend.descriptor.kryo.convert.IdeCommunicator;
import com.zendeno.frontend.descriptor.kryo.convert.GraphRequestDispatcher;

/**
 * Acts as the connection's UpdateListener for session-wide events and as a DataListener for the
 * two response classes the constructor subscribes it to. As a JvmtiVersionProvider it falls back
 * to the default version while no connection exists.
 */
public class SessionController implements com.zendeno.core.comm.event.UpdateListener,
        com.zendeno.core.comm.event.DataListener, JvmtiVersionProvider {
    /**
     * Delay before the first run of the refresh, monitor and telemetry timers; the timeline timer
     * instead starts at once with zero delay.
     */
    private final static int INITIAL_DELAY_MS = 2000;
    /**
     * Multiplier shared by getRefreshIntervalFor and the monitor timer's isDue check, where it
     * scales an agent interval or an event count before the result is compared with a millisecond
     * refresh rate.
     */
    public static final int SCALE_FACTOR = 10;

    /**
     * Outcome of the pre-connect steps: CONTINUE goes on to open a connection, HPROF means an
     * HPROF dump was taken instead so no connection is opened, and CANCEL aborts the connect.
     */
    enum ConnectResult {
        CONTINUE, HPROF, CANCEL;
    }

    /**
     * Shown in the progress dialog while a snapshot opens, and again whenever a progress event
     * arrives without details.
     */
    private final static String EXTRACTING_MESSAGE = "Extracting snapshot ...";
    FrontendController frame;
    /**
     * The single live or snapshot connection; each connect disposes the previous one before
     * replacing it, and most command wrappers below dereference it without a null check, so they
     * may only be called once a connect has created it.
     */
    com.zendeno.core.comm.Connection connection;
    /**
     * Cached pool for background waits that must not block the caller: the delayed process
     * destruction in handleConnectionError and the pending-request wait in restartSession.
     */
    private final Executor executor = Executors.newCachedThreadPool();
    /**
     * Each of the four timers is created anew when started, because a java.util.Timer cannot be
     * rescheduled after cancel; cancelTimers stops them when the session ends or a connect is
     * aborted.
     */
    private Timer timelineTimer;
    private Timer refreshTimer;
    private Timer monitorTimer;
    private Timer telemetryTimer;
    /**
     * Views that decide which periodic requests the monitor and telemetry timers send; the set is
     * synchronized, and iteration in isTriggerAccepted locks the set's own monitor, as the
     * synchronizedSet contract requires.
     */
    private final Set<TriggerListener> listeners;
    /**
     * Maps a response class to its listeners sorted by ascending priority; every read and write
     * locks the map itself, and dispatchResponse calls the listeners while holding that lock.
     */
    private final Map<Class<? extends DataResponse>, List<DataListenerEntry>> dataListeners;
    /**
     * One-shot callbacks keyed by the request id that sendCommand returned. Registering code sends
     * and puts inside one lock on this map, so dispatchResponse, which removes under the same
     * lock, cannot look up an answer before its callback is stored.
     */
    private final Map<Integer, com.zendeno.core.comm.event.DataListener> pendingCallbacks;
    /**
     * Receive the progress events that no pending callback claims while the progress dialog is
     * hidden.
     */
    private Set<com.zendeno.frontend.remote.ProgressListener> progressListeners;
    /**
     * Run once and cleared at the end of handleConnectionError, so an action added during a
     * session fires on that session's teardown only.
     */
    private Set<Runnable> closeActions = new HashSet<Runnable>();
    /**
     * Set in startSnapshotView and cleared in disconnectSession; StringResolver and
     * LongResponseHandler check it before waiting, so they return at once on a closed session
     * instead of waiting for an answer.
     */
    private boolean connected = false;
    /**
     * True from setupSnapshot until handleConnectionError closes the snapshot; it switches dialog
     * texts, timer start-up, error messages and teardown between snapshot and live handling.
     */
    boolean snapshotMode = false;
    /**
     * Set only by setupSnapshot and cleared by resetSessionState, so it stays null during live
     * sessions and isSessionActive is then false.
     */
    private SnapshotTarget target;
    /**
     * One-shot flag consumed by the next sendHeapUsageRequest, which sends a reset request once
     * and then falls back to plain updates.
     */
    private boolean heapUsageResetPending = false;
    /**
     * The initial CPU recording state that can be changed later.
     */
    private boolean cpuRecording = false;
    /**
     * The initial allocation recording state that can be changed later.
     */
    private boolean allocRecording = false;
    /**
     * Last connection state reported through notifyConnectionState, together with errorDetail;
     * monitorConnection reads both after the dialog closes to choose the failure message.
     */
    private com.zendeno.core.comm.event.UpdateEvent.Type lastErrorKind;
    private String errorDetail;
    int elapsedSeconds;
    private ConnectionLauncher launcher;
    private RemoteAttachResolver remoteConnector;
    com.ejt.framework.gui.ProgressDialog progressDialog;
    private LoadInfo loadInfo;
    private ViewFilter viewFilter = ViewFilter.DEFAULT;
    /**
     * Set when the frontend itself starts a disconnect or aborts a connect, so that a
     * CONNECTION_LOST arriving afterwards does not lead to the crashed-JVM notice in
     * notifyConnectionState.
     */
    private boolean disconnectRequested = false;
    private final StringResolver stringResolver;
    /**
     * Serializes resolveStrings callers, since they all share the single StringResolver and its
     * one result field.
     */
    private final Object stringResolverLock = new Object();
    private final TypeResolver typeResolver;
    private boolean attachFailed;
    /**
     * Latest positive event count per counted response class; a concurrent map because
     * dispatchResponse writes it while the monitor timer thread reads it through getMaxCountFor.
     */
    private Map<Class<? extends com.zendeno.core.comm.response.CountedResponse>, Integer> eventCounts = new ConcurrentHashMap<>();
    /**
     * Started after a successful live connect when the session asks for auto reconnect, and
     * interrupted by disconnectSession.
     */
    private AutoReconnectThread autoReconnectThread;
    /**
     * Recreated on every resetSessionState and handed to snapshot connections and snapshot saves,
     * so readiness always refers to the current session's heap session.
     */
    private com.zendeno.core.heap.HeapSession heapSession;
    /**
     * Both option dialogs are created on first use and then reused for later snapshots.
     */
    private AnalysisOptionsDialog snapshotChooser;
    private HeapOptionsDialog heapOptionsDialog;
    /**
     * While true, PROGRESS_INFO events are ignored; handling a snapshot-save answer sets it back
     * to false.
     */
    private boolean suppressProgress;
    /**
     * While true, CONNECTION_ESTABLISHED does not run the session start-up; the later
     * PARAMETERS_SET event clears it, reloads the settings, hides the dialog and restarts the
     * timers instead.
     */
    boolean settingsPending;
    /**
     * Set when a progress event carries a heap analysis hint while the snapshot was not opened
     * interactively; isHeapAnalysisPending reports it unless skipHeapCache is set.
     */
    private boolean heapAnalysisPending;
    /**
     * True when the snapshot file was chosen as an existing snapshot, which keeps progress hints
     * from marking heap analysis as pending.
     */
    private boolean interactiveAnalysis;
    private com.zendeno.frontend.attach.dialog.AttachDialog attachDialog;
    /**
     * Work queued by runWhenDialogClosed while the progress dialog is visible; hideProgressDialog
     * runs and clears it on the event thread.
     */
    private List<Runnable> deferredRunnables = new ArrayList<>();
    /**
     * A JVM chosen before connecting; when set, promptAttachOrHprof skips the attach dialog and
     * getAttachedJvmOrNull prefers it over the dialog's selection.
     */
    com.zendeno.attach.JvmProcess attachableJvm;
    /**
     * The two options given to saveHprofSnapshot, remembered until the HPROF save answer arrives
     * and then passed on when the saved file is opened or sent over the IdeCommunicator.
     */
    private boolean hprofOptionOne;
    private boolean hprofOptionTwo;
    /**
     * Set for snapshots opened through the history; it hides a pending heap analysis from
     * isHeapAnalysisPending.
     */
    private boolean skipHeapCache;
    /**
     * Per-session flags for the HPROF warning shown by saveHprofSnapshot and requestHeapDump; both
     * are cleared by resetSessionState.
     */
    private boolean hprofSaved;
    private boolean hprofWarned;
    /**
     * Non-null only for SSH remote attach sessions; notifyConnectionState and a cancelled attach
     * confirmation close it.
     */
    SshTunnel sshTunnel;
    /**
     * The factory for the connection socket: the default one, a proxy factory, or the SSH tunnel's
     * factory, chosen by chooseAttachMode.
     */
    private SocketFactory socketFactory;
    /**
     * Target of a save requested through saveSnapshotOnExit; while set it changes isFirstSession,
     * keeps opened snapshots out of the recent list and makes disconnectSession send a
     * snapshot-saved message instead of a disconnected one.
     */
    private File pendingSaveFile;

    /**
     * Subscribes itself to SessionSettings and ProbeDescriptionsResponse, so dataReceived can
     * compare the agent's actual settings and forward probe names.
     */
    public SessionController(FrontendController frame) {
        this.frame = frame;
        launcher = new ConnectionLauncher(frame);
        remoteConnector = new RemoteAttachResolver(frame);
        listeners = Collections.synchronizedSet(new HashSet<TriggerListener>());
        dataListeners = new HashMap<>();
        pendingCallbacks = new HashMap<>();
        progressListeners = new HashSet<>();
        stringResolver = new StringResolver();
        typeResolver = new TypeResolver();
        addDataListener(SessionSettings.class, this);
        addDataListener(ProbeDescriptionsResponse.class, this);
    }

    public FrontendController getFrame() {
        return frame;
    }

    /**
     * Runs the passed runnable on the event thread, or after the progress dialog has
     * been hidden if it is showing.
     * 
     * @param runnable
     *            the code to be executed
     */
    public void runWhenDialogClosed(Runnable runnable) {
        // While the progress dialog shows, the runnable is queued and later run by
        // hideProgressDialog after the dialog is disposed; otherwise it is handed to the event
        // thread at once.
        if (progressDialog != null && progressDialog.isVisible()) {
            deferredRunnables.add(runnable);
        } else {
            MessageDialogs.runLater(runnable);
        }
    }

    public void setAttachableJvm(com.zendeno.attach.JvmProcess jvm) {
        this.attachableJvm = jvm;
    }

    /**
     * Whether the connection to the profiled JVM is established.
     * 
     * @return true if connection to the profiled JVM is established
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Whether a snapshot is open.
     * 
     * @return true if a snapshot is open
     */
    public boolean isSnapshotMode() {
        return snapshotMode;
    }

    /**
     * Whether a snapshot is open and its heap session is ready.
     * 
     * @return true if the snapshot is ready
     */
    public boolean isSnapshotReady() {
        // heapSession is only read once snapshotMode is true, and setupSnapshot sets that flag
        // only after resetSessionState has created a heap session, so this never sees the initial
        // null.
        return isSnapshotMode() && heapSession.isReady();
    }

    public boolean isSessionActive() {
        // Only snapshot sessions have a target, so this is true only for an open snapshot whose
        // target reports itself as remote.
        return target != null && target.isRemote();
    }

    public SnapshotTarget getTarget() {
        return target;
    }

    public boolean isLiveSnapshot() {
        // The cast relies on a snapshot-mode connection being a SnapshotConnection; the
        // short-circuit on snapshotMode keeps live connections from reaching it.
        return snapshotMode && ((SnapshotConnection) connection).isLiveSnapshot();
    }

    /**
     * @return whether connecting was cancelled or failed.
     */
    public boolean isAttachFailed() {
        return attachFailed;
    }

    public int getElapsedSeconds() {
        return elapsedSeconds;
    }

    /**
     * Retrieves the refresh intervals for the filtered events
     * 
     * @param filteredEvents the events for which to find the agent-defined refresh interval
     * @return the optimum refresh interval for the filtered events
     */
    @SafeVarargs
    public final int getRefreshIntervalFor(Class<? extends com.zendeno.core.comm.response.CountedResponse>... filteredEvents) {
        int sessionIntervalInMilis = frame.getDefaultRefreshInterval();
        Integer agentRefreshInterval = frame.getScheduler().getAgentInterval(filteredEvents);
        if (agentRefreshInterval != null) {
            // The agent interval, when the scheduler has one for these events, wins only if its
            // scaled value exceeds the session default. With a default of 2000, an agent value of
            // 300000 gives 300000 * 10 / 1000 = 3000, which is returned; 150000 gives 1500, so the
            // default 2000 is kept.
            int agentIntervalInMilis = agentRefreshInterval * SCALE_FACTOR / 1000;
            if (agentIntervalInMilis > sessionIntervalInMilis) {
                return agentIntervalInMilis;
            }
        }
        return sessionIntervalInMilis;
    }

    /**
     * Retrieves the max count for the filtered events.
     * @param filteredEvents the events to regard for getting the max count
     * @return calculated max count for filtered events
     */
    @SafeVarargs
    private final Integer getMaxCountFor(Class<? extends com.zendeno.core.comm.response.CountedResponse>... filteredEvents) {
        // Returns the highest recorded count among the given classes, or null when none of them
        // has a count yet; with counts A=40 and B=300 and classes A, B and C, the result is 300.
        Integer maxCount = null;
        for (Class<? extends com.zendeno.core.comm.response.CountedResponse> eventClass : filteredEvents) {
            Integer count = eventCounts.get(eventClass);
            if (count != null) {
                if (maxCount != null) {
                    if (count > maxCount) {
                        maxCount = count;
                    }
                } else {
                    maxCount = count;
                }
            }
        }
        return maxCount;
    }

    /**
     * If true, indicates that the next snapshot will trigger heap dump analysis.
     * 
     * @return whether a heap dump analysis is pending for the next snapshot
     */
    public boolean isHeapAnalysisPending() {
        return heapAnalysisPending && !skipHeapCache;
    }

    /**
     * Returns the data of the launched program.
     * 
     * @return the data of the launched program.
     */
    public LoadInfo getLoadInfo() {
        return loadInfo;
    }

    public com.zendeno.core.comm.event.UpdateEvent.Type getLastErrorKind() {
        return lastErrorKind;
    }

    /**
     * Adds a listener that decides which periodic requests are triggered.
     * 
     * @param listener
     *            a listener
     */
    public void addListener(TriggerListener listener) {
        // Locks the set's own monitor, the same lock isTriggerAccepted holds while iterating, so a
        // registration never interleaves with a running trigger check.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a listener.
     * 
     * @param listener
     *            the listener to remove
     * @see SessionController#addListener
     */
    public void removeListener(TriggerListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Adds a listener for data of the specified type.
     * 
     * @param clazz
     *            the data type
     * @param listener
     *            a response listener
     */
    public void addDataListener(Class<? extends DataResponse> clazz,
            com.zendeno.core.comm.event.DataListener listener) {
        // Priority 0 is the default; waitForData registers with -1 to be notified before listeners
        // added here.
        addDataListenerWithPriority(clazz, listener, 0);
    }

    /**
     * Adds a listener for data of the specified type with the specified priority.
     * 
     * @param clazz
     *            the data type
     * @param listener
     *            a response listener
     * @param priority
     *            determines the order in which the data listeners will be notified
     */
    public void addDataListenerWithPriority(Class<? extends DataResponse> clazz,
            com.zendeno.core.comm.event.DataListener listener, int priority) {
        synchronized (dataListeners) {
            List<DataListenerEntry> listeners = dataListeners.get(clazz);
            // The list for a class is created on the first registration and stays in the map even
            // after its last listener is removed.
            if (listeners == null) {
                listeners = new ArrayList<>();
                dataListeners.put(clazz, listeners);
            }
            DataListenerEntry entry = new DataListenerEntry(listener, priority);
            // Entries compare equal by listener identity only, so registering the same listener
            // again for the same class is ignored and keeps its first priority.
            if (!listeners.contains(entry)) {
                listeners.add(entry);
            }
            // Collections.sort is stable and compareTo orders by ascending priority, so lower
            // numbers are notified first and equal priorities keep registration order; priorities
            // 0, -1, 0 become -1, 0, 0.
            if (listeners.size() > 1) {
                Collections.sort(listeners);
            }
        }
    }

    public void removeDataListener(Class<? extends DataResponse> clazz,
            com.zendeno.core.comm.event.DataListener listener) {
        synchronized (dataListeners) {
            List<DataListenerEntry> listeners = dataListeners.get(clazz);
            if (listeners != null) {
                // The priority 0 here does not matter, because equals ignores priority, so the
                // listener is removed whatever priority it was added with.
                listeners.remove(new DataListenerEntry(listener, 0));
            }
        }
    }

    /**
     * Unsubscribes the listener from every response class at once, with the same identity match as
     * removeDataListener.
     */
    public void removeAllDataListeners(com.zendeno.core.comm.event.DataListener listener) {
        synchronized (dataListeners) {
            for (List<DataListenerEntry> listeners : dataListeners.values()) {
                if (listeners != null) {
                    listeners.remove(new DataListenerEntry(listener, 0));
                }
            }
        }
    }

    public void addProgressListener(com.zendeno.frontend.remote.ProgressListener progressListener) {
        // Listeners added here stay for the life of the controller; they receive each progress
        // event that no pending callback claims while the progress dialog is hidden.
        progressListeners.add(progressListener);
    }

    public void addCloseAction(Runnable closeAction) {
        closeActions.add(closeAction);
    }

    /**
     * Disposes the connection to the profiled JVM.
     */
    public void disposeConnection() {
        // Disposes without clearing the field, so the old connection stays reachable and can still
        // be queried and closed, as handleConnectionError does right after disposing it.
        if (connection != null) {
            connection.dispose();
        }
    }

    /**
     * Opens a snapshot file.
     * 
     * @param modal
     *            whether the session is stopped if opening fails
     * @param file
     *            the file to open
     * @param target
     *            the snapshot target
     * @param options
     *            the snapshot loading options
     * 
     * @return whether the snapshot was opened
     */
    public boolean connectToJvm(boolean modal, File file, SnapshotTarget target,
            boolean cpu, boolean heap, com.zendeno.core.heap.SnapshotOptions options,
            boolean viaHistory) {
        // The reset must come first: it clears skipHeapCache, snapshotMode and target, which the
        // next line and setupSnapshot then set for this snapshot.
        resetSessionState();
        skipHeapCache = viaHistory;
        // The cpu argument becomes setupSnapshot's existingSnapshot flag, which decides whether
        // the analysis prompts run; a false result means one of the prompts was cancelled and no
        // connection is opened.
        if (!setupSnapshot(file, target, cpu, heap, options)) {
            return false;
        }
        return openConnection(modal);
    }

    /**
     * Establishes a new connection to the profiled JVM. If a previous connection existed, it
     * is disposed before the new connection is established.
     * 
     * @return whether a new connection was initiated at this point
     */
    public boolean connectToJvm() {
        final com.zendeno.config.session.SessionType attachMode = frame.getSession().getSessionType();
        resetSessionState();
        // Only the category picks the branch; the attach prompt may still switch the session to
        // remote attach afterwards, which chooseAttachMode reads from the session itself.
        com.zendeno.config.session.SessionCategory sessionType = attachMode.getCategory();
        switch (sessionType) {
            case ATTACH:
                ConnectResult prepareResult = chooseAttachMode();
                if (prepareResult == ConnectResult.CANCEL) {
                    attachFailed = true;
                    return false;
                } else if (prepareResult == ConnectResult.HPROF) {
                    attachFailed = true;
                    return true;
                }
                break;
            case LAUNCH:
                if (!launchLocalProgram()) {
                    attachFailed = true;
                    return false;
                }
                break;
            // Any category other than attach or launch is rejected with an exception naming it.
            default:
                throw new RuntimeException(sessionType.toString());
        }
        // Attach and launch sessions open modally, so a cancelled connect, or a failed launch or
        // remote-launch step, disconnects the session.
        return openConnection(true);
    }

    /**
     * Shared by the live and snapshot paths once the connection object exists; false means
     * preparing the dialog failed and nothing is monitored.
     */
    private boolean openConnection(boolean modal) {
        if (!prepareConnectionDialog(modal)) {
            return false;
        }
        // In headless mode prepareConnectionDialog has already run the connect task directly and
        // there is no dialog to monitor, so true is returned at once.
        if (FrontendApplication.getInstance().isHeadless()) {
            return true;
        }
        return monitorConnection(modal);
    }

    /**
     * Brings every per-session field back to its starting state; it runs on each connect path
     * before any connection is created, so flags, counts, errors and the heap session never carry
     * over from the previous session.
     */
    private void resetSessionState() {
        sshTunnel = null;
        // The default factory is the starting point; chooseAttachMode may wrap it in a proxy
        // factory or replace it with the SSH tunnel's.
        socketFactory = SocketFactory.getDefault();
        deferredRunnables.clear();
        loadInfo = null;
        snapshotMode = false;
        target = null;
        heapAnalysisPending = false;
        interactiveAnalysis = false;
        skipHeapCache = false;
        hprofSaved = false;
        hprofWarned = false;
        lastErrorKind = null;
        errorDetail = null;
        // A fresh heap session per connect, so the readiness of an earlier snapshot never reaches
        // isSnapshotReady.
        heapSession = new com.zendeno.core.heap.HeapSession(frame.getViewManager(), this);
        // Clearing the counts lets the monitor timer's isDue throttling start from nothing for the
        // new session.
        eventCounts.clear();
        attachFailed = false;
        Session session = frame.getSession();
        viewFilter = ViewFilter.DEFAULT;
        disconnectRequested = false;
        frame.setProcess((Process) null);
        frame.setConsole((com.zendeno.frontend.console.Console) null);
        frame.getStatusBar().setProgress(-1);
        frame.getViewManager().setWaiting(true);
        frame.getSessionAction().setEnabled(true);
        frame.getSettingsAction().setEnabled(true);
        final com.zendeno.config.session.SessionType attachMode = session.getSessionType();
        // The menu bar's launch mode is only set for a first session, see isFirstSession; it is on
        // for launch sessions and for remote attach sessions that launch the program remotely.
        if (isFirstSession()) {
            frame.getMenuBarManager().setLaunchMode(
                    attachMode.getCategory() == com.zendeno.config.session.SessionCategory.LAUNCH
                            || (attachMode == com.zendeno.config.session.SessionType.REMOTE_ATTACH && (session
                                    .isRemoteLaunch())));
        }
        // The session's view layout is applied last, after the view manager was put into waiting
        // state above.
        com.zendeno.frontend.view.layout.LayoutApplier.apply(session.getViewSettings().getLayout(), frame);
    }

    /**
     * Connects to snapshot, including heap analysis if necessary.
     * 
     * @param file
     *            the snapshot to open
     * @param target
     *            the snapshot target
     * @return whether a new connection was initiated at this point
     */
    private boolean setupSnapshot(final File file, SnapshotTarget target,
            boolean existingSnapshot, final boolean heap,
            com.zendeno.core.heap.SnapshotOptions options) {
        // Snapshot mode is set before any prompt, and it stays set when a prompt below cancels and
        // false is returned.
        snapshotMode = true;
        MemoryUtil.freeMemory();
        this.interactiveAnalysis = existingSnapshot;
        this.target = target;
        // Remote targets select the overview view and rename the session to the target's text
        // followed by snapshot and the quoted file name.
        if (target.isRemote()) {
            frame.getViewManager().getViewSelector()
                    .select(com.zendeno.frontend.view.OverviewView.class);
            frame.getSession().setName(
                    target.toString() + " snapshot \"" + file.getName() + "\"");
        }
        boolean cache = com.zendeno.config.GlobalConfig.getInstance().getGeneralSettings().isCacheAnalysis();
        if (cache) {
            // A snapshot that is not on a local drive asks first: choice 0, Proceed Without
            // Caching, turns caching off for this open, and any other result aborts with false.
            if (!FileSystemUtil.isLocal(file)) {
                final int choice = MessageDialogs
                        .showOptions(
                                frame.getWindow(),
                                "Snapshot on network drive",
                                "The snapshot is not located on a local drive.\n\nThis means that the heap dump "
                                        + "analysis cannot be cached in the same directory.\nIt is recommended that you copy the "
                                        + "snapshot file to a local directory first.",
                                new String[] { "Proceed Without Caching",
                                        "Cancel" }, 2);
                if (choice != 0) {
                    return false;
                }
                cache = false;
            }
        }
        AnalysisOptions cpuSnapshot = null;
        // For an existing snapshot, a stored analysis leads to a choice: a null result aborts, YES
        // discards the analysis so new CPU analysis options are asked for, and NO keeps it and
        // calls FrontendController.keepAnalysisChoice.
        if (existingSnapshot) {
            boolean analysisExists = com.zendeno.agent.util.AnalysisFiles.hasAnalysis(file);
            if (analysisExists) {
                com.ejt.framework.gui.commandlink.CommandLinkDialog message = new com.ejt.framework.gui.commandlink.CommandLinkDialog(
                        Arrays.asList(new com.ejt.framework.gui.commandlink.CommandLink(
                                "Keep existing analysis")
                                .withDescription("The existing analysis will be used. The snapshot will be opened much more quickly.")
                                .withResult(DialogResult.NO).withDefault(true),
                                new com.ejt.framework.gui.commandlink.CommandLink(
                                        "Customize heap dump analysis options")
                                        .withDescription("The existing analysis will be discarded and a new analysis your will be calculated.")
                                        .withResult(DialogResult.YES)))
                        .withTitle("Heap Dump Analysis Exists")
                        .withMessage("The analysis of the heap dump can take a long time for large snapshots."
                                + "<br><br>Do you wish to recalculate the existing heap dump analysis with "
                                + "different options?");
                final Object result = MessageDialogs.showCommandLinks(frame.getWindow(),
                        message, true);
                if (result == null) {
                    return false;
                } else if (result == DialogResult.YES) {
                    analysisExists = false;
                } else {
                    FrontendController.keepAnalysisChoice();
                }
            }
            // chooseSnapshotOptions runs only when no analysis is kept; otherwise cpuSnapshot
            // stays null.
            if (!analysisExists) {
                cpuSnapshot = chooseSnapshotOptions();
            }
        }
        // Heap options are asked for only when a heap snapshot is opened without preset options;
        // the dialog's result may itself be null.
        if (heap && options == null) {
            options = chooseHeapOptions();
        }
        // The options are flattened into a map stored with the recent-snapshot entry; snapshots
        // opened while an on-exit save is pending, or in headless mode, are not added.
        HashMap map = new HashMap<>();
        if (options != null) {
            options.writeTo(map);
        }
        if (pendingSaveFile == null && !FrontendApplication.getInstance().isHeadless()) {
            RecentSnapshots.add(file, map);
        }
        final FrontendApplication appInstance = FrontendApplication.getInstance();
        // Headless runs replace any chosen or passed options with the parsing mode and HPROF file
        // given to the application instance.
        if (appInstance.isHeadless()) {
            options = new com.zendeno.core.heap.SnapshotOptions(appInstance.getSnapshotParsing(),
                    appInstance.getSnapshotHprofFile());
        }
        // The connection is opened here, before openConnection shows the dialog; true only means
        // that the prompts were passed.
        startSnapshotConnection(file, cpuSnapshot, options, cache);
        return true;
    }

    private com.zendeno.core.heap.SnapshotOptions chooseHeapOptions() {
        // Created on first use and reused for later snapshots; the options are read as soon as
        // setVisible returns.
        if (heapOptionsDialog == null) {
            heapOptionsDialog = new HeapOptionsDialog(frame);
        }
        heapOptionsDialog.setVisible(true);
        final com.zendeno.core.heap.SnapshotOptions options = heapOptionsDialog.getOptions();
        return options;
    }

    private AnalysisOptions chooseSnapshotOptions() {
        if (snapshotChooser == null) {
            snapshotChooser = new AnalysisOptionsDialog(frame);
        }
        snapshotChooser.setVisible(true);
        final AnalysisOptions cpuSnapshot = snapshotChooser.getOptions();
        return cpuSnapshot;
    }

    /**
     * Synchronized on this controller, the monitor also held by startConnection while it creates
     * its connection and by the other synchronized methods, so the connection field is not swapped
     * while those run.
     */
    private synchronized void startSnapshotConnection(File file,
            AnalysisOptions snapshot, com.zendeno.core.heap.SnapshotOptions options, boolean cache) {
        // The previous connection is disposed before the field is overwritten.
        disposeConnection();
        File hprofFile = null;
        // Without heap options no HPROF file is passed and HPROF parsing stays NONE.
        com.zendeno.core.hprof.HprofParsing hprofParsing = com.zendeno.core.hprof.HprofParsing.NONE;
        if (options != null) {
            hprofFile = options.getHprofFile();
            hprofParsing = options.getParsing();
        }
        connection = com.zendeno.core.comm.ConnectionFactory.openSnapshot(this, cache, file, 31,
                snapshot, heapSession, null,
                com.zendeno.config.GlobalConfig.getInstance().getAnalysisSettings().getOptions(), true,
                hprofParsing, hprofFile);
        // A snapshot marks both recordings as on, so a later sendInitialRecordingState starts CPU
        // recording, which takes precedence over allocation recording.
        cpuRecording = true;
        allocRecording = true;
    }

    private ConnectResult chooseAttachMode() {
        Session session = frame.getSession();
        // Local attach may end here: the prompt can cancel, take an HPROF dump, or turn the
        // session into a remote attach, which the check below then sees.
        if (session.getSessionType() == com.zendeno.config.session.SessionType.LOCAL_ATTACH) {
            ConnectResult result = promptAttachOrHprof(session);
            if (result != ConnectResult.CONTINUE) {
                return result;
            }
        }
        if (session.getSessionType() == com.zendeno.config.session.SessionType.REMOTE_ATTACH) {
            // A proxy that is enabled with a non-empty host wraps the connection sockets in a
            // proxy factory built from the session's proxy host and port.
            if (session.isProxyEnabled() && !session.getProxyHost().isEmpty()) {
                socketFactory = new com.ejt.framework.net.ProxySocketFactory(new InetSocketAddress(session.getProxyHost(),
                        session.getProxyPort()));
            }
            if (session.getRemoteConnectionType() == com.zendeno.config.session.RemoteConnectionType.SSH) {
                // SSH needs complete settings; otherwise a message is shown and nothing is
                // connected.
                if (session.getSshSettings().isIncomplete()) {
                    MessageDialogs.showMessage(frame.getWindow(),
                            "The SSH configuration for this session is incomplete.",
                            null, 0);
                    return ConnectResult.CANCEL;
                }
                if (session.isProxyEnabled() && !session.getProxyHost().isEmpty()) {
                    socketFactory = new com.ejt.framework.net.ProxySocketFactory(new InetSocketAddress(session
                            .getProxyHost(), session.getProxyPort()));
                }
                // The tunnel gets the current factory, proxied or default, for its own connection,
                // and the profiling connection then uses the tunnel's factory instead.
                sshTunnel = new SshTunnel(session.getSshSettings(),
                        socketFactory, new com.zendeno.frontend.ssh.SshUserInteraction());
                socketFactory = SshTunnel.SOCKET_FACTORY;
            }
        }
        // Port -1 lets startConnection take the port from the attached JVM or from the session.
        return startConnection(new LoadInfoAttachHandler(), -1);
    }

    private boolean launchLocalProgram() {
        // The launch is confirmed with no load info yet; a refusal aborts before any connection
        // exists.
        if (!frame.confirmLoadInfo((LoadInfo) null)) {
            return false;
        }
        // The program itself is started later, in prepareConnectionDialog, with the port of the
        // connection created here.
        startConnection(new LaunchHandler(), -1);
        return true;
    }

    private ConnectResult startConnection(
            com.zendeno.core.comm.event.LoadInfoHandler dataHandler, int localPort) {
        // The previous connection is disposed before any new one is created.
        disposeConnection();
        Session session = frame.getSession();
        final com.zendeno.config.session.SessionType attachMode = session.getSessionType();
        // A negative port means none was given: a local attach to a JVM that is already profiled
        // reuses its published port, a remote attach takes the session's port, and other cases
        // pass the negative value on; a JVM publishing 40000 yields 40000.
        if (localPort < 0) {
            if (attachMode == com.zendeno.config.session.SessionType.LOCAL_ATTACH
                    && getAttachedJvm().isProfiled()) {
                localPort = getAttachedJvm().getProfilingPort();
            } else if (attachMode == com.zendeno.config.session.SessionType.REMOTE_ATTACH) {
                localPort = session.getPort();
            }
        }
        String host;
        com.zendeno.core.comm.StreamReader portOpenAction = null;
        if (attachMode == com.zendeno.config.session.SessionType.REMOTE_ATTACH) {
            // Direct remote connections go to the session's host; SSH connections go to the
            // tunnel's local end, with an SshTunnelReader given to the connection as its port-open
            // action.
            if (session.getRemoteConnectionType() == com.zendeno.config.session.RemoteConnectionType.DIRECT) {
                host = session.getHost();
            } else {
                host = SshTunnel.LOCAL_HOST;
                portOpenAction = new SshTunnelReader(this);
                // In SSH attach mode the agent is first attached over SSH, which may end the
                // connect with CANCEL or HPROF before any connection is created.
                if (session.getSshSettings().getMode() == com.zendeno.config.ssh.SshMode.ATTACH) {
                    ConnectResult result = attachViaSsh();
                    if (result != ConnectResult.CONTINUE) {
                        return result;
                    }
                }
            }
        } else {
            // Launch and local attach always connect over the loopback address.
            host = "127.0.0.1";
        }
        // Created under this controller's monitor, which startSnapshotConnection and the other
        // synchronized methods share.
        synchronized (this) {
            connection = com.zendeno.core.comm.ConnectionFactory.connect(host,
                    localPort, session.getConnectTimeout(), dataHandler, this,
                    socketFactory, portOpenAction, true,
                    new IdListListener() {
                        @Override
                        public void idsChanged(Collection<Long> contents) {
                            // Reads the frame at callback time and forwards the changed class ids
                            // to the IdeCommunicator only when one is present.
                            FrontendController frame = SessionController.this.frame;
                            if (frame != null) {
                                IdeCommunicator communicator = frame
                                        .getIdeCommunicator();
                                if (communicator != null) {
                                    communicator.sendClassIds(contents);
                                }
                            }
                        }
                    });
            // Live sessions take their recording flags from the session's record-on-start
            // settings, unlike snapshots, which set both to true.
            cpuRecording = session.isRecordCpuOnStart();
            allocRecording = session.isRecordAllocOnStart();
        }
        return ConnectResult.CONTINUE;
    }

    private ConnectResult attachViaSsh() {
        // The deployer is closed on every CANCEL or HPROF exit below, including each catch branch.
        final RemoteAgentDeployer deployer = new RemoteAgentDeployer(sshTunnel);
        boolean hprofAttach = false;
        try {
            // Lists the remote JVMs under a progress window before the selection dialog opens.
            final List jvmCommandProbes = ProgressRunner
                    .runWithProgress(new RemoteJvmListTask(this, deployer),
                            "Attaching Via SSH", getFrame().getWindow());
            final RemoteJvmDialog dialog = new RemoteJvmDialog(getFrame(), deployer,
                    jvmCommandProbes);
            dialog.setVisible(true);
            final com.zendeno.attach.JvmProcess jvm = dialog.getSelectedJvm();
            dialog.dispose();
            // A null selection closes the deployer and returns CANCEL.
            if (jvm == null) {
                deployer.close();
                return ConnectResult.CANCEL;
            }
            // hprofAttach is assigned before any attach work, so the RemoteException2 handler
            // below can word its advice for the chosen mode.
            hprofAttach = dialog.getAttachType() == AttachType.TYPE_ATTACH_HPROF;
            // An HPROF attach saves a dump through the deployer instead of connecting; its boolean
            // outcome maps to HPROF or CANCEL.
            if (hprofAttach) {
                final boolean result = HprofSnapshotTaker.run(
                        new RemoteHprofSaveCallback(this, deployer, jvm),
                        frame.getWindow());
                deployer.close();
                return result ? ConnectResult.HPROF : ConnectResult.CANCEL;
            }
            // A JVM already running the agent is tunnelled to its published port; otherwise the
            // agent is attached first under a second progress window, and the tunnel uses the port
            // that attach returns.
            if (jvm.isProfiled()) {
                sshTunnel.connect(jvm.getProfilingPort());
            } else {
                ProgressRunner.runWithProgress(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        sshTunnel.connect(deployer.attachAndGetPort(jvm));
                        return null;
                    }
                }, "Attaching To JVM", getFrame().getWindow());
            }
            return ConnectResult.CONTINUE;
        } catch (ProgressRunner.CancelledException e) {
            deployer.close();
        } catch (RemoteAgentDeployer.DeployCancelledException e) {
            deployer.close();
        } catch (SshTunnel.CancelledException e) {
            deployer.close();
        } catch (RemoteAgentDeployer.UnknownPlatformException e) {
            deployer.close();
            showErrorDialog(
                    "Platform not supported",
                    "The remote platform is not supported by ZendeNo or the "
                            + "type of the "
                            + "platform could not be detected.");
        } catch (RemoteAgentDeployer.UnsupportedPlatformException e) {
            deployer.close();
            showErrorDialog("Attach not supported", "Attach mode is not "
                    + "supported on " + e.getPlatform());
        } catch (RemoteAgentDeployer.AgentDownloadException e) {
            deployer.close();
            showErrorDialog(
                    "Download error",
                    "There was an error downloading the agent archives for the "
                            + "remote platform.");
        } catch (RemoteAgentDeployer.PasswordRejectedException e) {
            deployer.close();
            showErrorDialog("Password error",
                    "The password for the SSH connection is incorrect.");
        } catch (RemoteAgentDeployer.SuAccessDeniedException e) {
            deployer.close();
            showErrorDialog(
                    "Switch user error",
                    "Either the password is incorrect or .zendeno10/agent is "
                            + "not accessible for the su user.\n\nPlease check the remote file "
                            + "rights and the password in the \"Switch User\" dialog.");
        } catch (RemoteAgentDeployer.VmNotFoundException e) {
            deployer.close();
            showErrorDialog("JVM not found",
                    "The selected JVM was terminated in the meantime.");
        } catch (RemoteAgentDeployer.RemoteException2 e) {
            deployer.close();
            // When the error names the user that owns the JVM, the advice depends on the mode: an
            // HPROF attach asks to connect via SSH as that user, an agent attach points to the
            // Switch User button; without a name a general message shows the error type and text.
            final String userName = e.getUser();
            if (userName != null && !userName.isEmpty()) {
                StringBuilder message = new StringBuilder();
                message.append("The selected JVM was started by the user \"")
                        .append(userName).append("\"\n\n");
                if (hprofAttach) {
                    message.append("Please connect as that user via SSH.");
                } else {
                    message.append("Please click the \"Switch User\" button "
                            + "to authenticate as that user.");
                }
                message.append("\n\nThe error was: ").append(e.getErrorType())
                        .append(": ").append(e.getErrorMessage());
                showErrorDialog("Different user required",
                        message.toString());
            } else {
                showErrorDialog("Error while attaching",
                        "An error occurred while attaching.\n\nThe error was: "
                                + e.getErrorType() + ": " + e.getErrorMessage());
            }
        } catch (IOException e) {
            deployer.close();
            e.printStackTrace();
            showErrorDialog(
                    "I/O error",
                    "An I/O error occurred while connecting to the "
                            + "remote server.\n\nThe error message was: "
                            + e.getMessage());
        } catch (Exception e) {
            deployer.close();
            e.printStackTrace();
            showErrorDialog(
                    "Connection failed",
                    "An exception occurred while connecting to the remote "
                            + "server.\n\nThe error message was: "
                            + e.getMessage());
        }
        // Every exception path reaches this line, so any failure in the SSH attach ends as CANCEL.
        return ConnectResult.CANCEL;
    }

    private void showErrorDialog(String title, String message) {
        // A message containing "at " or more than 10 line breaks goes to an ErrorDialog with the
        // text as details; one with 12 lines qualifies, while a short two-line message without "at
        // " goes to a plain message box formatted as alert text.
        if (message.contains("at ")
                || StringUtil.count('\n', message) > 10) {
            com.ejt.framework.gui.ErrorDialog d = com.ejt.framework.gui.ErrorDialog
                    .create(com.ejt.framework.gui.ApplicationFrame.getActive());
            d.setTitle(title);
            d.setMessage("An error occurred. Please see the detailed error message below.");
            d.setDetails(message);
            d.setVisible(true);
        } else {
            MessageDialogs.showMessage(com.ejt.framework.gui.ApplicationFrame.getActive(), title,
                    com.ejt.framework.gui.alert.AlertText.format(message), 0);
        }
    }

    /**
     * Picks the dialog title and text from the mode and builds the progress dialog; launch and
     * remote-launch sessions also start the program here, and a null result ends the connect with
     * false, after disconnecting when modal.
     */
    private boolean prepareConnectionDialog(final boolean modal) {
        final Session session = frame.getSession();
        final com.zendeno.config.session.SessionType attachMode = session.getSessionType();
        String description;
        String title;
        if (snapshotMode) {
            description = EXTRACTING_MESSAGE;
            title = "Opening snapshot file ...";
        } else if (attachMode.getCategory() == com.zendeno.config.session.SessionCategory.LAUNCH) {
            // The launch uses the port of the connection that startConnection just created, so
            // this branch needs that connection in place.
            if (launcher.launch(connection.getPort(), session) == null) {
                if (modal) {
                    disconnectSession();
                }
                return false;
            }
            description = "Connecting to locally started program"
                    + " ...";
            title = "Connection status";
        } else {
            if (attachMode == com.zendeno.config.session.SessionType.LOCAL_ATTACH) {
                // Local attach names the JVM in the text, abbreviated to 70 characters.
                description = "Connection to "
                        + StringUtil.abbreviate(getAttachedJvm().getDisplayName(),
                                70) + " ...";
            } else if (attachMode == com.zendeno.config.session.SessionType.REMOTE_ATTACH) {
                if (session.isRemoteLaunch()
                        && remoteConnector.resolve(session) == null) {
                    if (modal) {
                        disconnectSession();
                    }
                    return false;
                }
                description = "Connection to " + session.getDisplayAddress()
                        + " ...";
            } else {
                description = "Connection in progress ...";
            }
            title = "Connection status";
        }
        // The ConnectTask takes the position of the dialog's job, the same position saveSnapshot
        // uses for its save job; headless mode has no dialog and runs it directly.
        final Runnable connectionCanceler = new ConnectTask(
                this, attachMode);
        if (FrontendApplication.getInstance().isHeadless()) {
            connectionCanceler.run();
        } else {
            progressDialog = new com.ejt.framework.gui.ProgressDialog(frame.getWindow(), title,
                    false, description, null, true, connectionCanceler, null) {
                // Hiding the dialog of a WEBSTART session clears the launcher's web-start running
                // flag, whichever way the dialog closes.
                @Override
                public void setVisible(boolean visible) {
                    super.setVisible(visible);
                    if (!visible
                            && session.getSessionType() == com.zendeno.config.session.SessionType.WEBSTART) {
                        ConnectionLauncher.setWebStartRunning(false);
                    }
                }
            };
            // For local attach, closing the dialog also cancels the ElevationClient; every connect
            // dialog's cancel action terminates the JVM through the connection.
            if (attachMode == com.zendeno.config.session.SessionType.LOCAL_ATTACH) {
                progressDialog.setCloseAction(new Runnable() {
                    @Override
                    public void run() {
                        com.zendeno.elevation.ElevationClient.cancel();
                    }
                });
            }
            progressDialog.setCancelAction(new Runnable() {
                @Override
                public void run() {
                    terminateJvm();
                }
            });
        }
        return true;
    }

    private ConnectResult promptAttachOrHprof(Session session) {
        // A preselected JVM skips the dialog entirely.
        if (attachableJvm != null) {
            return ConnectResult.CONTINUE;
        }
        if (attachDialog == null) {
            attachDialog = new com.zendeno.frontend.attach.dialog.AttachDialog(frame);
        }
        attachDialog.setVisible(true);
        // A cancelled dialog ends the connect without changing the session.
        if (attachDialog.isCancelled()) {
            return ConnectResult.CANCEL;
        }
        final AttachType selection = attachDialog.getAttachType();
        // Choosing remote attach in the local dialog rewrites the current session into a remote
        // attach, copying connection type, host, port, SSH and proxy settings from the dialog's
        // remote session.
        if (selection == AttachType.TYPE_ATTACH_REMOTE) {
            session.setSessionType(com.zendeno.config.session.SessionType.REMOTE_ATTACH);
            final Session remoteSession = attachDialog
                    .getRemoteSession();
            session.setRemoteConnectionType(remoteSession.getRemoteConnectionType());
            session.setHost(remoteSession.getHost());
            session.setPort(remoteSession.getPort());
            session.setSshSettings(remoteSession.getSshSettings());
            session.setProxyEnabled(remoteSession.isProxyEnabled());
            session.setProxyPort(remoteSession.getProxyPort());
            session.setProxyHost(remoteSession.getProxyHost());
        } else if (selection == AttachType.TYPE_ATTACH) {
            // A profiled JVM must have published a non-negative port, since startConnection would
            // take that port; otherwise an internal error is shown and the connect is cancelled.
            final com.zendeno.attach.JvmProcess jvm = attachDialog.getSelectedJvm();
            if (jvm != null && jvm.isProfiled() && jvm.getProfilingPort() < 0) {
                MessageDialogs
                        .showMessage(frame.getWindow(),
                                "Internal error: The profiled JVM did not publish a profiling port.",
                                null, 0);
                return ConnectResult.CANCEL;
            }
        } else if (selection == AttachType.TYPE_ATTACH_HPROF) {
            // The HPROF dump is started only if a JVM was selected, but HPROF is returned either
            // way, so no connection is attempted.
            final com.zendeno.attach.JvmProcess jvm = attachDialog.getSelectedJvm();
            if (jvm != null) {
                frame.startHprofSnapshot(jvm);
            }
            return ConnectResult.HPROF;
        } else {
            // Any other attach type raises an exception with its name.
            throw new IllegalStateException(selection.name());
        }
        return ConnectResult.CONTINUE;
    }

    private boolean monitorConnection(final boolean modal) {
        final Session session = frame.getSession();
        // The checks below read the dialog's cancelled and failed state after setVisible returns;
        // the failed state comes from notifyConnectionState marking the dialog.
        progressDialog.setVisible(true);
        // Both outcomes stop the timers, ask the JVM to terminate and mark the disconnect as
        // requested, so a later connection-lost event does not count as a crash; a connection that
        // got established is also closed.
        if (progressDialog.isCancelled() || progressDialog.isFailed()) {
            cancelTimers(false);
            connection.terminate();
            disconnectRequested = true;
            if (connection.isConnected()) {
                try {
                    connection.close(false);
                } catch (InterruptedException | IOException e) {
                    reportStoreError(e);
                }
            }
        }
        // The failure message is chosen from lastErrorKind; SSH_CANCEL shows nothing, and in
        // snapshot mode only a recorded errorDetail is shown.
        if (progressDialog.isFailed()) {
            if (!snapshotMode) {
                if (lastErrorKind != com.zendeno.core.comm.event.UpdateEvent.Type.SSH_CANCEL) {
                    String failureCause;
                    if (lastErrorKind == com.zendeno.core.comm.event.UpdateEvent.Type.WRONG_LIBRARY_VERSION) {
                        failureCause = "A different version of ZendeNo has been detected on the remote side.\n"
                                + "Please synchronize both installations to the same version.";
                        // The native library hint is added for every session except a remote
                        // attach to a host that isLocalHost does not recognize.
                        if (session.getSessionType() != com.zendeno.config.session.SessionType.REMOTE_ATTACH
                                || isLocalHost(session.getHost())) {
                            failureCause += "\n\nPlease check your "
                                    + com.zendeno.common.Platform.getLibraryPathVariable()
                                    + " environment variable,\n"
                                    + "it might contain a different version of the native library.";
                        }
                    } else if (lastErrorKind == com.zendeno.core.comm.event.UpdateEvent.Type.INVALID_LIBRARY_VERSION_ANSWER) {
                        // An invalid version answer is explained by context: the tunnel's remote
                        // port for SSH, a foreign listener on the bound port for live connections,
                        // and otherwise a snapshot that could not be read.
                        if (sshTunnel != null) {
                            failureCause = "No profiling agent is listening on port "
                                    + sshTunnel.getRemotePort()
                                    + " on the remote host.";
                        } else if (connection.isPortBound()) {
                            final int port = connection.getPort();
                            // One specific port number also gets the native library hint; any
                            // other bound port only gets the port configuration hint.
                            if (port == 8849) {
                                failureCause = "Either an old version of the native library is used\n"
                                        + "or another application is listening on port "
                                        + port
                                        + ".\n"
                                        + "Please check your "
                                        + com.zendeno.common.Platform.getLibraryPathVariable()
                                        + " environment variable and your port configuration.";
                            } else {
                                failureCause = "Another application is listening on port "
                                        + port
                                        + ".\n"
                                        + "Please check your port configuration.";
                            }
                        } else {
                            failureCause = "Could not read snapshot.";
                        }
                    } else if (lastErrorKind == com.zendeno.core.comm.event.UpdateEvent.Type.NO_VALID_PORT) {
                        failureCause = "No local port could be initialized for communicating with the profiled JVM.\n"
                                + "Please check the configuration of your local firewall.";
                    } else if (lastErrorKind == com.zendeno.core.comm.event.UpdateEvent.Type.SSH_ERROR) {
                        failureCause = "The SSH connection could not be established. The error message was:\n\n"
                                + errorDetail;
                    } else {
                        // Without a more specific kind, launch sessions blame the program start
                        // and other sessions the address, giving for example "Could not connect to
                        // host:8000."
                        if (session.getSessionType().getCategory() == com.zendeno.config.session.SessionCategory.LAUNCH) {
                            failureCause = "The program could not be started locally.\n"
                                    + "Please check your class path settings and your main class.";
                        } else {
                            failureCause = "Could not connect to "
                                    + session.getHost()
                                    + ":"
                                    + session.getPort()
                                    + ".\n"
                                    + "Please make sure that the remote address is correct, \n"
                                    + "the remote program is started properly and the\n"
                                    + "network route allows socket connections.";
                        }
                    }
                    MessageDialogs.showMessage(frame.getWindow(),
                            "Connection error", failureCause,
                            0);
                }
            } else {
                if (errorDetail != null) {
                    MessageDialogs.showMessage(frame.getWindow(),
                            "Error Loading Snapshot", errorDetail,
                            0);
                }
            }
        }
        // Only a cancel counts against success here; a modal cancel disconnects the whole session.
        boolean success = !progressDialog.isCancelled();
        if (!success && modal) {
            disconnectSession();
        }
        if (success) {
            // Only a connection that already reached INITIALIZED gets recording started here; for
            // attach sessions dataReceived also starts it when the settings answer arrives and the
            // JVMTI version is not JVMTI11.
            if (connection.getState() == com.zendeno.core.comm.ConnectionState.INITIALIZED) {
                // start CPU or allocation recording if the session requests it
                if (session.isRecordCpuOnStart()) {
                    setRecordCpu(true);
                }
                if (session.isRecordAllocOnStart()) {
                    setRecordAlloc(true);
                }
            }
            final com.zendeno.config.session.SessionType attachMode = session.getSessionType();
            // Auto reconnect applies only to live APPLICATION and REMOTE_ATTACH sessions that
            // enable it.
            if (!snapshotMode
                    && (attachMode == com.zendeno.config.session.SessionType.APPLICATION || attachMode == com.zendeno.config.session.SessionType.REMOTE_ATTACH)
                    && session.isAutoReconnect()) {
                autoReconnectThread = new AutoReconnectThread(
                        frame);
                autoReconnectThread.start();
            }
            // A live snapshot opens on the CPU view.
            if (snapshotMode && ((SnapshotConnection) connection).isLiveSnapshot()) {
                frame.getViewManager().getViewSelector()
                        .select(com.zendeno.frontend.view.CpuView.class);
            }
        }
        // Returns the same value as success.
        return !progressDialog.isCancelled();
    }

    /**
     * Used for failures of connection.close; the stack trace goes to standard error and the
     * message names the heap dump analysis store.
     */
    private void reportStoreError(Throwable e) {
        e.printStackTrace();
        MessageDialogs.showMessage(frame.getWindow(), "The heap dump analysis could not be stored.", null,
                2);
    }

    private boolean isLocalHost(String host) {
        // Trims and lower-cases first, so " LocalHost " matches; other names for the local
        // machine, such as ::1, do not.
        host = host.trim().toLowerCase();
        return host.equals("127.0.0.1") || host.equals("localhost");
    }

    public void disconnect() {
        // The snapshot path is read before disconnecting so that it can be reopened afterwards
        // when the CPU view asked for a reopen.
        String oldSnapshotPath = frame.getSnapshotPath();
        // Connections that need an asynchronous disconnect are torn down in a background task with
        // a progress message; others are torn down on the calling thread.
        if (connection.isConnected() && connection.requiresAsyncDisconnect()) {
            ProgressRunner.runInBackground(new Callable<Object>() {
                @Override
                public Object call() {
                    disconnectLocally();
                    return null;
                }
            }, "Disconnecting session ...", frame.getWindow());
        } else {
            disconnectLocally();
        }
        // The reopen is skipped while the frame is closing.
        if (!frame.isClosing()
                && frame.getViewManager()
                        .getView(com.zendeno.frontend.view.CpuView.class)
                        .isReopenRequested()) {
            frame.openSnapshot(oldSnapshotPath);
        }
    }

    private void disconnectLocally() {
        // A local disconnect is handled as an unrecoverable error without message, which runs the
        // full teardown.
        handleConnectionError(com.zendeno.core.comm.event.UpdateEvent.Type.UNRECOVERABLE_ERROR,
                null);
    }

    private void handleConnectionError(com.zendeno.core.comm.event.UpdateEvent.Type connectionState,
            String message) {
        // Whether the connection was up is captured before closing, because the remote-attach
        // branch below only shuts down the remote connector for an established session.
        boolean established = connection.isConnected();
        // Marks the disconnect as requested before the state is reported, which keeps
        // notifyConnectionState from treating it as a crash.
        disconnectRequested = true;
        cancelTimers(false);
        Session session = frame.getCurrentSession();
        final com.zendeno.config.session.SessionType attachMode = session != null
                ? session.getSessionType() : com.zendeno.config.session.SessionType.UNKNOWN;
        // holdConnection is true for launch sessions and for remote launches that do not keep
        // running, and it is passed to close.
        boolean holdConnection = session != null
                && (attachMode.getCategory() == com.zendeno.config.session.SessionCategory.LAUNCH || (attachMode == com.zendeno.config.session.SessionType.REMOTE_ATTACH
                        && session.isRemoteLaunch() && !session
                        .keepsRunning()));
        disposeConnection();
        try {
            connection.close(holdConnection);
        } catch (InterruptedException | IOException e) {
            reportStoreError(e);
        }
        notifyConnectionState(connectionState, message);
        if (snapshotMode) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    frame.closeSnapshot();
                }
            };
            // Closing the snapshot runs on the event thread and is waited for; invokeAndWait
            // cannot be called from the event thread itself, hence the direct call there.
            if (EventQueue.isDispatchThread()) {
                runnable.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(runnable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // snapshotMode is cleared only after the snapshot has been closed.
            snapshotMode = false;
        } else if (session == null
                || attachMode != com.zendeno.config.session.SessionType.REMOTE_ATTACH
                || !session.keepsRunning()) {
            // destroy the profiled process after a grace period
            final Process jvmProcess = frame.getProcess();
            // The process is read from the frame before the wait and destroyed 7 seconds later on
            // the executor, if the frame had one; this runs for every live session except a remote
            // attach whose session keeps running.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(7000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (jvmProcess != null) {
                        jvmProcess.destroy();
                    }
                }
            });
        } else {
            // For a remote attach that keeps running, only an established session shuts the remote
            // connector down.
            if (established) {
                remoteConnector.shutdown();
            }
        }
        // Close actions run last, after the state notification, and are cleared so each fires
        // once.
        for (Runnable action : closeActions) {
            action.run();
        }
        closeActions.clear();
    }

    /**
     * Requests fresh data and the configured telemetries, then waits for the pending
     * requests in the background before running the callback.
     * 
     * @param sessionNameSetCallback
     *            a runnable that is run after the pending requests have been processed
     */
    public void restartSession(final Runnable sessionNameSetCallback) {
        // The telemetry, heap usage and telemetry configuration requests are sent first so that
        // the background wait covers them too; the callback then runs on an executor thread, not
        // on the event thread.
        requestTelemetryData();
        sendHeapUsageRequest();
        applyAllTelemetries();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                connection.waitForPendingRequests();
                sessionNameSetCallback.run();
            }
        });
    }

    /**
     * Request an additional heap usage run with reset parameters before the next heap usage
     * run.
     */
    public void requestHeapUsageReset() {
        // The reset goes out with the next heap usage request, whether that comes from the monitor
        // timer or from restartSession.
        heapUsageResetPending = true;
    }

    @Override
    public void updateReceived(com.zendeno.core.comm.event.UpdateEvent uea) {
        // Only the listed event types have an effect; all others are ignored.
        com.zendeno.core.comm.event.UpdateEvent.Type updateType = uea.getType();
        switch (updateType) {
            case CONNECTION_ESTABLISHED:
                // While settings are pending, start-up waits for PARAMETERS_SET instead of running
                // here.
                if (!settingsPending) {
                    onConnectionEstablished();
                }
                break;
            case RETRANSFORMATION_INCOMPLETE:
                MessageDialogs
                        .showMessageLater(frame.getWindow(),
                                "Incomplete profiling",
                                "Not all selected classes are profiled because the PermGen space "
                                        + "of the garbage collector was too small.\n\nPlease increase the PermGen space with the "
                                        + "\"-XX:MaxPermSize\" VM parameter.",
                                2);
                break;
            case CONNECTION_LOST:
            case TIMED_OUT:
            case UNKNOWN_HOST:
            case SSH_ERROR:
            case SSH_CANCEL:
            case NO_VALID_PORT:
            case WRONG_LIBRARY_VERSION:
            case INVALID_LIBRARY_VERSION_ANSWER:
                // Connection failures share one path: the kind and message are recorded, and the
                // dialog or session is updated on the event thread.
                notifyConnectionState(updateType, uea.getMessage());
                break;
            case BACKGROUND_ERROR:
                // Background errors only show a notice naming the failed phase; the session keeps
                // running.
                if (uea.getResponse() instanceof com.zendeno.core.comm.response.ErrorResponse) {
                    final com.zendeno.core.comm.response.ErrorResponse errorResponse = (com.zendeno.core.comm.response.ErrorResponse) uea
                            .getResponse();
                    MessageDialogs.runLater(new BackgroundPhaseErrorNotice(this, errorResponse.getPhase()));
                }
                break;
            case UNRECOVERABLE_ERROR:
                // Unrecoverable errors first queue the analysis error, shown once the progress
                // dialog is closed, and then end the session like the other failures.
                if (uea.getResponse() instanceof com.zendeno.core.comm.response.ErrorResponse) {
                    com.zendeno.core.comm.response.ErrorResponse errorResponse = (com.zendeno.core.comm.response.ErrorResponse) uea
                            .getResponse();
                    showAnalysisError(errorResponse.getMessage(),
                            errorResponse.getThrowable(), errorResponse.getAnalysisDirectory(), false);
                }
                notifyConnectionState(updateType, uea.getMessage());
                break;
            case DATA_AVAILABLE:
            case COMMAND_PROCESSED:
                // Data and processed-command events both go through dispatchResponse.
                dispatchResponse(uea);
                break;
            case PROGRESS_INFO:
                if (!suppressProgress) {
                    handleProgressInfo(uea);
                }
                break;
            case PARAMETERS_SET:
                // PARAMETERS_SET completes the start-up deferred by settingsPending; without the
                // flag it does nothing.
                if (settingsPending) {
                    settingsPending = false;
                    frame.getViewManager().reloadSettings();
                    hideProgressDialog();
                    startTimers();
                    frame.getViewManager().refresh();
                }
                break;
            default:
                break;
        }
    }

    public void showAnalysisError(final String hint, final Throwable e, final File analysisDir,
            boolean breakingOff) {
        // Waits until the progress dialog is closed, then shows the error on the event thread.
        runWhenDialogClosed(new Runnable() {
            @Override
            public void run() {
                showAnalysisErrorNow(hint, e, analysisDir,
                        breakingOff);
            }
        });
    }

    public void showAnalysisErrorNow(String hint, Throwable e, File analysisDir,
            boolean breakingOff) {
        // An OutOfMemoryError gets the dedicated warning or error dialog and none of the text
        // built below.
        if (e instanceof OutOfMemoryError) {
            if (breakingOff) {
                MessageDialogs.showOutOfMemoryWarning();
            } else {
                MessageDialogs.showOutOfMemoryError();
            }
        } else {
            StringBuilder description = new StringBuilder();
            // Without a hint the text is "An unrecoverable error occurred.", or "An error
            // occurred." when breakingOff is set.
            if (hint == null) {
                description.append("An ");
                if (!breakingOff) {
                    description.append("unrecoverable ");
                }
                description.append("error ");
                description.append("occurred.");
            } else {
                description.append(hint);
            }
            // A throwable adds its text and points to the log file, or to the terminal when there
            // is no log file.
            if (e != null) {
                description.append("\n\n");
                description.append(e);
                description.append("\n\nPlease see ");
                File logFile = FrontendApplication.getInstance().getLogFile();
                if (logFile != null) {
                    description.append("\n\n");
                    description.append(logFile);
                    description.append("\n\n");
                } else {
                    description.append("the terminal");
                }
                description.append(" for more details.");
            }
            if (analysisDir != null) {
                description
                        .append("\t\nThe heap dump analysis at\n\n")
                        .append(analysisDir.getAbsolutePath())
                        .append("\n\nmight be corrupted. You can delete it and try again.");
            }
            // The open-file-descriptor hint appears only for an IOException on platforms other
            // than Windows and macOS.
            if (!com.zendeno.common.Platform.CURRENT.isWindows()
                    && !com.zendeno.common.Platform.CURRENT.isMacOs()) {
                if (e instanceof IOException) {
                    description.append("\n\nPlease try to increase the maximum number of "
                            + "open file descriptors.");
                }
            }
            // breakingOff also selects a different message type for the dialog.
            MessageDialogs.showMessage(com.ejt.framework.gui.ApplicationFrame.getActive(),
                    "Analysis error", description.toString(),
                    breakingOff ? 2 : 0);
        }
    }

    private void handleProgressInfo(com.zendeno.core.comm.event.UpdateEvent uea) {
        com.zendeno.core.comm.event.ProgressDetails progressDetails = uea.getProgressDetails();
        int percentage = uea.getPercentage();
        // While the progress dialog shows, progress updates the dialog directly; otherwise the
        // event goes to listeners.
        if (progressDialog != null && progressDialog.isVisible()) {
            // Details carry the text, the percentage and a heap analysis hint; a skippable hint
            // shows the Skip button.
            if (progressDetails != null) {
                progressDialog.setMessage(progressDetails.getMessage());
                progressDialog.setPercentage(percentage);
                HeapAnalysisHint hint = progressDetails.getHint();
                progressDialog.setSkipVisible(hint.isSkippable());
                progressDialog.setHint(getHeapAnalysisHint(hint));
                // Any hint other than NONE marks heap analysis as pending, except for a snapshot
                // opened as an existing file.
                if (hint != HeapAnalysisHint.NONE && !interactiveAnalysis) {
                    heapAnalysisPending = true;
                }
            } else {
                // Without details the dialog falls back to the extracting text at 0 percent in
                // indeterminate mode.
                progressDialog.setMessage(EXTRACTING_MESSAGE);
                progressDialog.setPercentage(0);
                progressDialog.setIndeterminate(true);
            }
        } else {
            // The request id routes the event: a pending callback that is also a ProgressListener
            // gets it alone and stays registered, because get is used rather than remove;
            // otherwise every progress listener gets it.
            int callbackHash = uea.getRequestId();
            com.zendeno.core.comm.event.ProgressEvent event = new com.zendeno.core.comm.event.ProgressEvent(this, callbackHash,
                    uea.getProgressDetails(), uea.getPercentage());
            com.zendeno.core.comm.event.DataListener dataListener;
            synchronized (pendingCallbacks) {
                dataListener = pendingCallbacks.get(callbackHash);
            }
            if (dataListener != null && dataListener instanceof com.zendeno.frontend.remote.ProgressListener) {
                ((com.zendeno.frontend.remote.ProgressListener) dataListener)
                        .progressChanged(event);
            } else {
                for (com.zendeno.frontend.remote.ProgressListener listener : progressListeners) {
                    listener.progressChanged(event);
                }
            }
        }
    }

    public static String getHeapAnalysisHint(HeapAnalysisHint hint) {
        // Returns an HTML fragment for the dialog's hint, or null for NONE and any other value.
        switch (hint) {
            case OPTION:
                return "<small>You can skip this step by customizing the heap dump analysis "
                        + "options in the file chooser.</small>";
            case GENERAL_SETTING:
                return "<small>You can skip this step by customizing the heap dump analysis "
                        + "type in General Settings -> Snapshots.</small>";
            case INTERACTIVE:
                return "<small>You can skip this step by clicking the <b>Skip</b> button below "
                        + "or by customizing the heap dump analysis options in the file chooser.</small>";
            default:
                return null;
        }
    }

    private synchronized void onConnectionEstablished() {
        // prepareSession runs at once on the calling thread; the rest is queued to the event
        // thread.
        frame.prepareSession();
        MessageDialogs.runLater(new Runnable() {
            @Override
            public void run() {
                startSnapshotView();
                frame.sessionStarted();
                // For live sessions the dialog is hidden and the timeline and polling timers
                // start; snapshots skip both.
                if (!snapshotMode) {
                    hideProgressDialog();
                    startTimelineTimer();
                    startTimers();
                }
                // Waiting mode ends for live sessions and snapshots alike.
                frame.getViewManager().setWaiting(false);
            }
        });
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            // Runs on the event thread: deferred work runs after the dialog is disposed, each
            // piece guarded so one exception does not stop the rest, and the queue is emptied
            // afterwards.
            EdtUtil.runOnEdt(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setVisible(false);
                    progressDialog.dispose();
                    for (Runnable deferredRunnable : deferredRunnables) {
                        try {
                            deferredRunnable.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    deferredRunnables.clear();
                }
            });
        }
    }

    public boolean isProgressDialogVisible() {
        return progressDialog != null && progressDialog.isVisible();
    }

    private synchronized void notifyConnectionState(
            final com.zendeno.core.comm.event.UpdateEvent.Type connectionState, final String errorDetail) {
        // The SSH tunnel closes on any reported state, before the event thread handles it.
        if (sshTunnel != null) {
            sshTunnel.close();
        }
        // Stored at once, outside the queued runnable, so monitorConnection, which continues after
        // the dialog is hidden, can read the cause.
        this.lastErrorKind = connectionState;
        this.errorDetail = errorDetail;
        MessageDialogs.runLater(new Runnable() {
            @Override
            public void run() {
                final com.zendeno.frontend.console.Console console = frame
                        .getConsole();
                // During a connect the dialog is marked failed and hidden, which hands control
                // back to monitorConnection; only an already connected session is torn down here.
                if (progressDialog != null && progressDialog.isVisible()) {
                    progressDialog.markFailed();
                    hideProgressDialog();
                } else if (connected) {
                    // The presence of an IdeCommunicator is captured before disconnectSession and
                    // suppresses the end-of-session notice below.
                    boolean autoReconnect = frame.getIdeCommunicator() != null;
                    disconnectSession();
                    cancelTimers(false);
                    frame.getViewManager().disconnected();
                    if (console != null) {
                        console.print("\nZendeNo> Disconnected.\n");
                    }
                    if (!snapshotMode) {
                        frame.setTerminated(true);
                    }
                    // Only a CONNECTION_LOST that the frontend did not request leads to
                    // onSessionEnded, which tells whether the JVM exited or crashed.
                    boolean profiledJvmCrashed = connectionState == com.zendeno.core.comm.event.UpdateEvent.Type.CONNECTION_LOST;
                    if (profiledJvmCrashed && !disconnectRequested
                            && !autoReconnect) {
                        onSessionEnded();
                    }
                }
                // The console closes in either case.
                if (console != null) {
                    console.close();
                }
            }
        });
    }

    @Override
    public com.zendeno.core.comm.JvmtiVersion getJvmtiVersion() {
        // Falls back to the default version while no connection exists.
        return connection != null ? connection.getJvmtiVersion() : com.zendeno.core.comm.JvmtiVersion
                .getDefault();
    }

    public boolean isDataFlowing() {
        return connection != null && connection.isDataFlowing();
    }

    public int getPendingCount() {
        return connection == null ? 0 : connection.getPendingCount();
    }

    public boolean hasPendingCommand(
            com.zendeno.core.model.RequestKind type) {
        // A null command list means nothing is pending.
        List pendingCommands = connection.getPendingCommands();
        if (pendingCommands == null) {
            return false;
        }
        for (com.zendeno.core.comm.response.CommandQueue.Entry command : (List<com.zendeno.core.comm.response.CommandQueue.Entry>) pendingCommands) {
            if (command.getKind() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the heap as an HPROF file while showing a progress dialog.
     * 
     * @param file
     *            the file to save to
     * @param window
     *            an owner window for the progress dialog
     */
    public void saveHprofSnapshot(
            final File file,
            final boolean exportStrings, final boolean useCompression,
            final boolean optimizeForZip, Window window) {
        // Together with requestHeapDump, this shows the HPROF warning at most once per session. It
        // appears only on the first use of the second of the two dump kinds. A ZendeNo heap dump
        // followed by an HPROF save warns on the save. The reverse order warns on the heap dump.
        if (hprofWarned && !hprofSaved) {
            showHprofWarning();
        }
        // hprofSaved is set after the check, so only a later requestHeapDump can warn about this
        // save.
        hprofSaved = true;
        hprofOptionOne = useCompression;
        hprofOptionTwo = optimizeForZip;
        final String fullPath = file.getPath();
        // The dialog's job sends the HPROF_DUMP command with the file path; the dialog stays until
        // the HPROF save answer reaches handleHprofSaved, which hides it.
        progressDialog = com.ejt.framework.gui.ProgressDialog.create(
                window, "Please wait", false,
                "Saving HPROF heap dump ...", null, false, new Runnable() {
                    @Override
                    public void run() {
                        connection
                                .sendCommand(
                                        com.zendeno.core.comm.CommandType.HPROF_DUMP,
                                        new HprofDumpParams(fullPath, exportStrings));
                    }
                }, null);
        progressDialog.setVisible(true);
    }

    private void showHprofWarning() {
        // Shown through the notice mechanism with the snapshot-type notice type.
        MessageDialogs
                .showNotice(frame.getWindow(),
                        "HPROF and ZendeNo dumps can show different results.",
                        "The HPROF snapshot format does not contain the complete set of "
                        + "references."
                                + "\n\nBecause of this deficiency, the dominator tree will "
                                + "have a markedly different top-level structure."
                                + "\n\nOther views may show slightly different data as well.",
                        1,
                        com.zendeno.config.notice.NoticeType.SNAPSHOT_TYPE_WARNING);
    }

    public File getSnapshotFile() {
        return connection == null ? null : connection.getSnapshotFile();
    }

    public void resetSplittingCap() {
        if (connection != null) {
            // Does nothing without a connection; otherwise it sends the reset and shows the
            // notification at once, without waiting for the agent.
            connection.sendCommand(com.zendeno.core.comm.CommandType.RESET_SPLITTING_CAP);
            frame.getNotifier().show(
                    "All splitting cap counters have been reset to zero",
                    com.ejt.framework.gui.status.StatusIcons.INFO);
        }
    }

    public void setRecordComplexity(boolean enable) {
        connection.sendCommand(
                com.zendeno.core.comm.CommandType.SET_COMPLEXITY_RECORD,
                new com.zendeno.core.comm.request.BooleanParams(enable));
    }

    public void requestComplexityData() {
        connection.sendCommand(com.zendeno.core.comm.CommandType.GET_COMPLEXITY_DATA);
    }

    public ClassInfo findClass(String className) {
        // Resolution is delegated to the TypeResolver together with this controller.
        return typeResolver.resolve(this, className);
    }

    /**
     * Sent with requestUpdate rather than sendCommand, like the other periodic requests below, and
     * no request id is returned.
     */
    public void requestClasses() {
        connection
                .requestUpdate(com.zendeno.core.comm.CommandType.GET_CLASSES);
    }

    public void requestThreadDescriptions() {
        connection.requestUpdate(com.zendeno.core.comm.CommandType.THREAD_DESCRIPTIONS);
    }

    public void requestMonitorUsageCurrent() {
        connection.requestUpdate(com.zendeno.core.comm.CommandType.MONITOR_USAGE_CURRENT);
    }

    public void requestMonitorUsageHistory() {
        connection.requestUpdate(com.zendeno.core.comm.CommandType.MONITOR_USAGE_HISTORY);
    }

    public void sendHeapUsageRequest() {
        // A pending reset turns the next request into a HEAP_USAGE command with reset true and
        // clears the flag; all others request an update with reset false. After
        // requestHeapUsageReset, the first call sends the reset and the second a plain update.
        if (heapUsageResetPending) {
            connection.sendCommand(com.zendeno.core.comm.CommandType.HEAP_USAGE, new HeapUsageParams(true));
            heapUsageResetPending = false;
        } else {
            connection.requestUpdate(com.zendeno.core.comm.CommandType.HEAP_USAGE, new HeapUsageParams(false));
        }
    }

    public void requestTotalHeapUsage() {
        connection.requestUpdate(com.zendeno.core.comm.CommandType.TOTAL_HEAP_USAGE);
    }

    /**
     * Sends a request and waits for its answer. On the event thread, events are dispatched while
     * it waits, since the connection hands the session's events to that thread.
     *
     * @return the answer, or null when the agent answers with no data of this type or the
     *         session is not connected
     */
    public <T extends DataResponse> T requestTyped(final com.zendeno.core.comm.CommandType type,
            final com.zendeno.agent.comm.RequestParameters request, final Class<T> responseType) {
        if (!isConnected()) {
            return null;
        }
        if (!java.awt.EventQueue.isDispatchThread()) {
            return new BlockingRequest().requestAndAwait(type, request, responseType);
        }
        // A secondary loop keeps dispatching events on the event thread while another thread
        // performs the blocking request; that thread stores the answer and exits the loop, after
        // which enter returns and the answer is read.
        final java.awt.SecondaryLoop loop = java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        final java.util.concurrent.atomic.AtomicReference<T> answer = new java.util.concurrent.atomic.AtomicReference<>();
        Thread waiting = new Thread(() -> {
            answer.set(new BlockingRequest().requestAndAwait(type, request, responseType));
            loop.exit();
        }, "request " + type);
        // Daemon, so a waiting request does not keep the JVM alive; the thread's name carries the
        // command type.
        waiting.setDaemon(true);
        waiting.start();
        loop.enter();
        return answer.get();
    }

    /**
     * Like the wrappers below, returns the request id that sendCommand assigned; the answer comes
     * back through dispatchResponse to the listeners for its response class.
     */
    public int requestAllocationUpdate(com.zendeno.core.comm.request.alloc.AllocationParams params) {
        return connection.sendCommand(com.zendeno.core.comm.CommandType.ALLOCATION_UPDATE, params);
    }

    public int requestAllocationHotspotUpdate(com.zendeno.core.comm.request.alloc.AllocationHotspotParams request) {
        return connection.sendCommand(com.zendeno.core.comm.CommandType.ALLOCATION_HOTSPOT_UPDATE, request);
    }

    /**
     * The expand methods differ only in command type; each returns the request id of its
     * expansion.
     */
    public int expandInvocationNode(com.zendeno.core.comm.request.ExpandNodeParams request) {
        return connection.sendCommand(com.zendeno.core.comm.CommandType.EXPAND_INVOCATION_NODE, request);
    }

    public int expandPayloadCallTreeNode(com.zendeno.core.comm.request.ExpandNodeParams request) {
        return connection.sendCommand(com.zendeno.core.comm.CommandType.EXPAND_PAYLOAD_CALLTREE_NODE, request);
    }

    public int expandHotspotNode(com.zendeno.core.comm.request.ExpandNodeParams request) {
        return connection.sendCommand(com.zendeno.core.comm.CommandType.EXPAND_HOTSPOT_NODE, request);
    }

    public int expandAllocationNode(com.zendeno.core.comm.request.ExpandNodeParams request) {
        return connection.sendCommand(com.zendeno.core.comm.CommandType.EXPAND_ALLOCATION_NODE, request);
    }

    public int expandAllocationHotspotNode(com.zendeno.core.comm.request.ExpandNodeParams request) {
        return connection.sendCommand(com.zendeno.core.comm.CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE, request);
    }

    public int expandHeapDumpAllocationNode(com.zendeno.core.comm.request.ExpandNodeParams request) {
        return connection.sendCommand(
                com.zendeno.core.comm.CommandType.HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE,
                request);
    }

    public int expandHeapDumpAllocationHotspot(com.zendeno.core.comm.request.ExpandHotspotParams request) {
        return connection.sendCommand(
                com.zendeno.core.comm.CommandType.HEAP_DUMP_DATA_EXPAND_ALLOCATION_HOTSPOT,
                request);
    }

    public int requestInvocationTreeUpdate(com.zendeno.core.comm.request.InvocationTreeParams params) {
        return connection.sendCommand(com.zendeno.core.comm.CommandType.INVOCATION_TREE_UPDATE, params);
    }

    /**
     * Unlike the wrappers above, the answer events go to the given listener instead of this
     * controller, and a missing connection surfaces as NotConnectedException.
     */
    public void requestIndependentCpuTree(
            com.zendeno.core.comm.request.IndependentCpuTreeParams params,
            com.zendeno.core.comm.event.UpdateListener hierarchyListener)
            throws NotConnectedException {
        this.connection.sendCommand(com.zendeno.core.comm.CommandType.INDEPENDENT_CPU_TREE,
                params, hierarchyListener);
    }

    public int requestPayloadHotspotUpdate(PayloadHotspotParams params) {
        return connection.sendCommand(com.zendeno.core.comm.CommandType.PAYLOAD_HOTSPOT_UPDATE,
                params);
    }

    public int requestPayloadCallTreeUpdate(
            com.zendeno.core.comm.request.PayloadCallTreeParams params) {
        return connection.sendCommand(com.zendeno.core.comm.CommandType.PAYLOAD_CALLTREE_UPDATE,
                params);
    }

    public int requestHotspotTreeUpdate(com.zendeno.core.comm.request.HotspotTreeParams params) {
        return connection.sendCommand(com.zendeno.core.comm.CommandType.HOTSPOT_TREE_UPDATE,
                params);
    }

    /**
     * Returns the request id, which callers can use to match the MBean list answer.
     */
    public int requestMBeanList(com.zendeno.core.comm.mbean.MBeanListParams parameters) {
        return connection.sendCommand(com.zendeno.core.comm.CommandType.MBEAN_LIST, parameters);
    }

    /**
     * The data, operation and attribute calls send their command without returning the request id.
     */
    public void requestMBeanData(com.zendeno.core.comm.mbean.MBeanDataParams parameters) {
        connection.sendCommand(com.zendeno.core.comm.CommandType.MBEAN_DATA, parameters);
    }

    public void invokeMBeanOperation(com.zendeno.agent.mbean.comm.MBeanOperationRequest request) {
        connection.sendCommand(com.zendeno.core.comm.CommandType.MBEAN_OPERATION, request);
    }

    public void setMBeanAttribute(com.zendeno.agent.mbean.comm.MBeanAttributeRequest request) {
        connection.sendCommand(com.zendeno.core.comm.CommandType.MBEAN_SET_ATTRIBUTE, request);
    }

    /**
     * Sends the MBean and script telemetries to the agent.
     */
    public void applyAllTelemetries() {
        // MBean telemetries are sent before script telemetries.
        pushMBeanTelemetries();
        pushSessionScriptTelemetries();
    }

    /**
     * Fetch the list of configured MBean telemetries and send this list to the agent.
     */
    public void pushMBeanTelemetries() {
        List<com.zendeno.agent.sampler.MBeanTelemetriesRequest.Telemetry> telemetries = new ArrayList<>();
        // Groups with an empty name are skipped, as are MBean elements missing an attribute,
        // object name or value type; a group "Heap" with one complete element and one without
        // attribute sends one telemetry.
        for (com.zendeno.config.telemetry.TelemetryGroup mbeanGroup : getFrame().getSession().getTelemetryGroups()) {
            if (!mbeanGroup.getName().isEmpty()) {
                for (com.zendeno.config.telemetry.TelemetryElement element : mbeanGroup.getElements()) {
                    if (element instanceof com.zendeno.config.telemetry.MBeanTelemetry) {
                        com.zendeno.config.telemetry.MBeanTelemetry telemetry = (com.zendeno.config.telemetry.MBeanTelemetry) element;
                        if (!telemetry.getAttribute().isEmpty()
                                && !telemetry.getObjectName().isEmpty()
                                && telemetry.getValueType() != null) {
                            com.zendeno.agent.sampler.MBeanTelemetriesRequest.Telemetry mbeanTelemetry = new com.zendeno.agent.sampler.MBeanTelemetriesRequest.Telemetry(
                                    mbeanGroup.getName(), telemetry.getValueType(),
                                    telemetry.getObjectName(), telemetry.getAttribute());
                            telemetries.add(mbeanTelemetry);
                        }
                    }
                }
            }
        }
        // The list is sent even when empty.
        connection.sendCommand(
                com.zendeno.core.comm.CommandType.SET_MBEAN_TELEMETRIES,
                new com.zendeno.agent.sampler.MBeanTelemetriesRequest(telemetries));
    }

    public void applyComplexityMethods(boolean showNotice) {
        // Sends the complexity methods, warns when the JVMTI version is not JVMTI11 and a notice
        // was asked for, then saves the global configuration and syncs the session's complexity
        // settings.
        sendComplexityMethods(connection, getFrame().getSession());
        if (getJvmtiVersion() != com.zendeno.core.comm.JvmtiVersion.JVMTI11 && showNotice) {
            FrontendController.showComplexityNotice(frame.getWindow(), false);
        }
        com.zendeno.config.GlobalConfig.getInstance().save();
        com.zendeno.frontend.settings.ComplexitySettingsSync.update(getFrame().getSession());
    }

    /**
     * Static so it can be used with any connection and session; it returns the command's request
     * id.
     */
    public static int sendComplexityMethods(com.zendeno.core.comm.Connection connection, Session session) {
        final com.zendeno.agent.complexity.ComplexityMethodsRequest translationContainer = new com.zendeno.agent.complexity.ComplexityMethodsRequest();
        for (com.zendeno.config.complexity.ComplexityMethod complexityMethod : session.getComplexitySettings().getMethods()) {
            final com.zendeno.config.method.ComplexityScriptMethod method = complexityMethod.getScriptMethod();
            // Only valid methods with at least one class file are sent; an IOException while
            // building one method skips just that method.
            if (method.isValid()) {
                File[] classFiles = findClassFiles(session, method);
                if (classFiles.length > 0) {
                    try {
                        translationContainer
                                .getMethods()
                                .add(new com.zendeno.agent.complexity.ComplexityMethodsRequest.Method(method.getClassName(), classFiles,
                                        complexityMethod.getName(), complexityMethod.getDescription(),
                                        complexityMethod.getParameter()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return connection.sendCommand(com.zendeno.core.comm.CommandType.SET_COMPLEXITY_METHODS, translationContainer);
    }

    /**
     * Send the script telemetries to the agent.
     */
    public void pushSessionScriptTelemetries() {
        sendScriptTelemetries(connection, getFrame().getSession());
    }

    /**
     * Unlike pushMBeanTelemetries, groups with empty names are not skipped; script elements
     * without class files are.
     */
    public static int sendScriptTelemetries(com.zendeno.core.comm.Connection connection, Session session) {
        final com.zendeno.agent.sampler.ScriptTelemetriesRequest translationContainer = new com.zendeno.agent.sampler.ScriptTelemetriesRequest();
        for (com.zendeno.config.telemetry.TelemetryGroup scriptGroup : session.getTelemetryGroups()) {
            for (com.zendeno.config.telemetry.TelemetryElement scriptObject : scriptGroup
                    .getElements()) {
                if (scriptObject instanceof com.zendeno.config.telemetry.ScriptTelemetry) {
                    final com.zendeno.config.telemetry.ScriptTelemetry script = (com.zendeno.config.telemetry.ScriptTelemetry) scriptObject;
                    File[] classFiles = findClassFiles(session, script.getScriptMethod());
                    if (classFiles.length > 0) {
                        try {
                            translationContainer
                                    .getScripts()
                                    .add(new com.zendeno.agent.sampler.ScriptTelemetriesRequest.Script(
                                            script.getScriptMethod().getClassName(), classFiles,
                                            scriptGroup.getName(), script.getLineName()));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return connection.sendCommand(com.zendeno.core.comm.CommandType.SET_SCRIPT_TELEMETRIES,
                translationContainer);
    }

    private static File[] findClassFiles(Session session, com.zendeno.config.method.ScriptMethod method) {
        // An empty class name matches nothing, so no directory is listed.
        if (method.getClassName().isEmpty()) {
            return new File[0];
        }
        // Accepts the class file and the files of its nested classes: for class Probe, Probe.class
        // and Probe$1.class match, but ProbeUtil.class does not.
        final File[] classFiles = session.getScriptClassDirectory().listFiles(
                new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.equals(method.getClassName() + ".class")
                                || (name.startsWith(method.getClassName() + '$') && name
                                        .endsWith(".class"));
                    }
                });
        // listFiles returns null when the directory does not exist or cannot be read, which
        // becomes an empty array.
        return classFiles != null ? classFiles : new File[0];
    }

    public int setHeapDumpDeepSize(int limit) {
        return connection
                .sendCommand(com.zendeno.core.comm.CommandType.HEAP_DUMP_DATA_DEEP_SIZE_SET,
                        new com.zendeno.core.comm.request.heap.IntParams(
                                limit));
    }

    public int requestHeapDump(com.zendeno.core.comm.request.heap.HeapDumpParams params) {
        // Counterpart of the check in saveHprofSnapshot: warns only when an HPROF save already
        // happened this session and no heap dump did.
        if (hprofSaved && !hprofWarned) {
            showHprofWarning();
        }
        hprofWarned = true;
        return connection.sendCommand(com.zendeno.core.comm.CommandType.HEAP_DUMP, params);
    }

    public int createHeapDataset(com.zendeno.core.comm.request.heap.IntParams params) {
        return connection.sendCommand(
                com.zendeno.core.comm.CommandType.HEAP_DUMP_CREATE_DATASET, params);
    }

    public int requestHeapClasses(HeapDataset dataset, boolean filtered) {
        return connection
                .sendCommand(com.zendeno.core.comm.CommandType.HEAP_DUMP_DATA_CLASSES,
                        new com.zendeno.core.comm.request.heap.ClassesParams(
                                dataset.getId(), filtered));
    }

    /**
     * The dataset id, object id and overflow value go into AllocationsParams together with the
     * orderings, and the filters are attached with withFilters.
     */
    public int requestHeapAllocations(HeapDataset dataset, int objectId,
            int overflow, com.zendeno.core.model.Ordering orderBy, List<com.zendeno.core.model.Ordering> orderings,
            HeapFilters filters) {
        return connection
                .sendCommand(com.zendeno.core.comm.CommandType.HEAP_DUMP_DATA_ALLOCATIONS,
                        new com.zendeno.core.comm.request.heap.AllocationsParams(dataset
                                .getId(), objectId, 0, overflow, orderBy, orderings).withFilters(filters));
    }

    public int requestBiggestObjects(int count) {
        return connection.sendCommand(com.zendeno.core.comm.CommandType.HEAP_DUMP_DATA_BIGGEST_OBJECTS,
                new com.zendeno.core.comm.request.heap.IntParams(count));
    }

    public void requestDominatedSuccessors(long id) {
        connection.sendCommand(com.zendeno.core.comm.CommandType.HEAP_DUMP_DATA_DOMINATED_SUCCESSORS, 
                new com.zendeno.core.comm.request.heap.ObjectIdParams(id));
    }

    /**
     * excludedIds are passed with the dataset and object id; homogeneous is forwarded unchanged.
     */
    public int requestHeapAllocationHotspots(HeapDataset dataset, int objectId,
            boolean homogeneous, HeapFilters filters, List<Long> excludedIds) {
        return connection.sendCommand(
                com.zendeno.core.comm.CommandType.HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS,
                new com.zendeno.core.comm.request.heap.AllocationHotspotsParams(dataset
                        .getId(), objectId, homogeneous, excludedIds).withFilters(filters));
    }

    public int requestHeapChrono(HeapDataset dataset) {
        return connection.sendCommand(com.zendeno.core.comm.CommandType.HEAP_DUMP_DATA_CHRONO,
                new com.zendeno.core.comm.request.heap.IntParams(dataset.getId()));
    }

    public int requestCumulatedIncomingReferences(HeapDataset dataset, boolean sort, int decimals,
            List<ReferenceFilter> allExcluded, boolean onlyOneOfSet) {
        return connection.sendCommand(com.zendeno.core.comm.CommandType.HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES,
                new com.zendeno.core.comm.request.heap.IncomingReferencesParams(dataset
                        .getId(), sort, decimals, allExcluded, onlyOneOfSet));
    }

    public int requestCumulatedOutgoingReferences(HeapDataset dataset, boolean sort) {
        return connection.sendCommand(
                com.zendeno.core.comm.CommandType.HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES,
                new com.zendeno.core.comm.request.heap.OutgoingReferencesParams(dataset.getId(), sort));
    }

    public void createHeapDataset(com.zendeno.core.comm.request.heap.IntParams params,
            com.zendeno.core.comm.event.DataListener listener) {
        // The command is sent and its callback stored under one lock, so dispatchResponse cannot
        // take the answer before the listener is registered; the reference variants below follow
        // the same pattern.
        synchronized (pendingCallbacks) {
            final int callbackHash = createHeapDataset(params);
            pendingCallbacks.put(callbackHash, listener);
        }
    }

    public void requestCumulatedIncomingReferences(HeapDataset dataset,
            com.zendeno.core.comm.event.DataListener listener, boolean sort, int decimals,
            List<ReferenceFilter> allExcluded, boolean onlyOneOfSet) {
        synchronized (pendingCallbacks) {
            int callbackHash = requestCumulatedIncomingReferences(dataset, sort, decimals,
                    allExcluded, onlyOneOfSet);
            pendingCallbacks.put(callbackHash, listener);
        }
    }

    public void requestCumulatedOutgoingReferences(HeapDataset dataset, boolean sort,
            com.zendeno.core.comm.event.DataListener listener) {
        synchronized (pendingCallbacks) {
            int callbackHash = requestCumulatedOutgoingReferences(dataset, sort);
            pendingCallbacks.put(callbackHash, listener);
        }
    }

    /**
     * Incoming references are paged by pageNumber and pageSize without excluded collections; the
     * outgoing variant below also passes excluded collection ids.
     */
    public int requestSingleIncomingReferences(long objectId, boolean class2ClassJoin,
            int pageNumber, int pageSize) {
        return connection.sendCommand(com.zendeno.core.comm.CommandType.HEAP_DUMP_DATA_SINGLE_INCOMING_REFERENCES, 
                new ReferenceParams(objectId, class2ClassJoin, null, pageNumber, pageSize));
    }

    public int requestSingleOutgoingReferences(long objectId, Set<Long> excludedCollectionIds,
            boolean class2ClassJoin, int pageNumber, int pageSize) {
        return connection.sendCommand(com.zendeno.core.comm.CommandType.HEAP_DUMP_DATA_SINGLE_OUTGOING_REFERENCES, 
                new ReferenceParams(objectId, class2ClassJoin, excludedCollectionIds, pageNumber, pageSize));
    }

    /**
     * Requests the value of a String object; the response is delivered to the passed
     * listener.
     * 
     * @param string
     *            the ID of the string object
     */
    private void requestStringData(long string,
            com.zendeno.core.comm.event.DataListener e) {
        // Sends the string request and stores the listener as its one-shot callback under the same
        // lock.
        synchronized (pendingCallbacks) {
            final int callbackHash = connection.sendCommand(
                    com.zendeno.core.comm.CommandType.HEAP_DUMP_DATA_STRING_DATA,
                    new com.zendeno.core.comm.request.heap.ObjectIdParams(string));
            pendingCallbacks.put(callbackHash, e);
        }
    }

    public void requestToString(ToStringParams params,
            com.zendeno.core.comm.event.DataListener listener) {
        synchronized (pendingCallbacks) {
            final int callbackHash = connection.sendCommand(com.zendeno.core.comm.CommandType.HEAP_DUMP_DATA_TO_STRING, params);
            pendingCallbacks.put(callbackHash, listener);
        }
    }

    public Map<Long, String> resolveStrings(List<Long> ids) {
        // Without heap dump data nothing is requested and an empty map is returned.
        if (!connection.isHeapDumpAvailable()) {
            return Collections.emptyMap();
        }
        final Map<Long, String> result = new HashMap<>();
        // Ids are resolved one at a time under the lock; an id whose result stays null, as after a
        // disconnect, is left out, while a failed answer is returned as [Error].
        synchronized (stringResolverLock) {
            for (Long id : ids) {
                stringResolver.requestStringAndWait(id);
                if (stringResolver.getResult() != null) {
                    result.put(id, stringResolver.getResult());
                }
            }
        }
        return result;
    }

    /**
     * Blocks until the matching answer or a final event arrives while holding this controller's
     * monitor; null when not connected or when no item answer came.
     */
    public synchronized com.zendeno.core.model.HeapItem requestSingleHeapItem(long id) {
        final BlockingRequest requestor = new BlockingRequest();
        final SingleHeapItemResponse response = requestor.requestAndAwait(
                com.zendeno.core.comm.CommandType.HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA, new com.zendeno.core.comm.request.heap.ObjectIdParams(
                        id), SingleHeapItemResponse.class);
        return response != null ? response.getHeapItem() : null;
    }

    public int requestHeapItems(HeapDataset dataset, boolean advancedTextSearch,
            int objectId, SearchConfig searchConfig, boolean forceConfigSettings) {
        // advancedTextSearch picks the FIRST item command, otherwise the NEXT one, with the same
        // parameters.
        return connection.sendCommand(advancedTextSearch
                ? com.zendeno.core.comm.CommandType.HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA
                : com.zendeno.core.comm.CommandType.HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA,
                new com.zendeno.core.comm.request.heap.HeapItemParams(dataset
                        .getId(), objectId, searchConfig, forceConfigSettings));
    }

    /**
     * Sends without returning the request id; the path answer reaches the listeners for its
     * response class.
     */
    public void requestPathToRoot(Long objectId, int searchDirection,
            boolean force, boolean showClassLoaders, boolean sort) {
        connection.sendCommand(com.zendeno.core.comm.CommandType.HEAP_DUMP_PATH_TO_ROOT,
                new com.zendeno.core.comm.request.heap.PathToRootParams(objectId, searchDirection, force, showClassLoaders, sort));
    }

    public int requestPathBetweenObjects(com.zendeno.core.comm.request.heap.PathBetweenObjectsParams params) {
        return connection.sendCommand(com.zendeno.core.comm.CommandType.HEAP_DUMP_PATH_BETWEEN_OBJECTS,
                params);
    }

    public void requestJavaScriptTree() {
        connection.sendCommand(
                com.zendeno.core.comm.CommandType.GET_JAVA_SCRIPT_TREE, null);
    }

    public void requestTelemetryData() {
        connection.requestUpdate(
                com.zendeno.core.comm.CommandType.TELEMETRY_DATA);
    }

    public int requestMonitorUsageStats(com.zendeno.core.comm.request.MonitorStatsParams params) {
        return connection.sendCommand(com.zendeno.core.comm.CommandType.MONITOR_USAGE_STATS,
                params);
    }

    public void requestProbeTelemetriesData() {
        connection.sendCommand(
                com.zendeno.core.comm.CommandType.GET_PROBE_TELEMETRIES_DATA, null);
    }

    /**
     * Names the probe event whose data is requested and returns the request id.
     */
    public int requestProbeEvents(String probeEventName) {
        return this.connection.sendCommand(com.zendeno.core.comm.CommandType.GET_PROBE_EVENT_DATA,
                new ProbeEventParams(probeEventName));
    }

    public int setProbeTracking(com.zendeno.core.comm.request.ProbeTrackingParams params) {
        return this.connection.sendCommand(com.zendeno.core.comm.CommandType.SET_PROBE_TRACKING, params);
    }

    public void runGarbageCollection() {
        // Sends the GC request and shows the notification at once, without waiting for the agent's
        // answer.
        connection.sendCommand(com.zendeno.core.comm.CommandType.RUN_GC);
        frame.getNotifier().show(
                "Garbage collection has been triggered", GcAction.ICON);
    }

    public void markHeapOld() {
        try {
            // The notification appears when the agent's answer reaches the listener, while the
            // MARK_HEAP view event is fired right after sending; without a connection sendCommand
            // throws, which also skips the view event.
            connection.sendCommand(com.zendeno.core.comm.CommandType.HEAP_DUMP_MARK_OLD,
                    null, new com.zendeno.core.comm.event.UpdateListener() {
                        @Override
                        public void updateReceived(com.zendeno.core.comm.event.UpdateEvent uea) {
                            frame.getNotifier().show(
                                    "<html>All instances that are currently on the heap<br>"
                                            + "have been marked as old.",
                                    com.zendeno.frontend.action.MarkHeapAction.ICON);
                        }
                    });
            ViewManager memoryTree = frame.getViewManager();
            memoryTree.fireEvent(
                    new com.zendeno.core.model.ViewEvent(
                            com.zendeno.core.model.ViewEventType.MARK_HEAP, memoryTree.getTime()),
                    memoryTree);
        } catch (NotConnectedException e) {
        }
    }

    public void setViewFilter(ViewFilter filter) {
        // The filter is stored before sending, so getViewFilter and isFilterAccepting reflect it
        // even while the agent's answer is pending.
        this.viewFilter = filter;
        ViewFilterParams params = new ViewFilterParams(filter);
        connection.sendCommand(com.zendeno.core.comm.CommandType.SET_VIEW_FILTER, params);
        frame.getViewManager().refresh();
    }

    /**
     * @return the last transmitted view filter, or the default filter if none was set.
     */
    public ViewFilter getViewFilter() {
        return viewFilter;
    }

    public void enableTriggers(boolean on) {
        com.zendeno.core.comm.request.BooleanParams parameters = new com.zendeno.core.comm.request.BooleanParams(
                on);
        connection.sendCommand(com.zendeno.core.comm.CommandType.ENABLE_TRIGGERS,
                parameters);
    }

    public void enableTriggerGroups(boolean enabled,
            List<String> triggerGroups) {
        com.zendeno.core.comm.request.TriggerGroupParams parameters = new com.zendeno.core.comm.request.TriggerGroupParams(
                enabled, triggerGroups);
        connection.sendCommand(
                com.zendeno.core.comm.CommandType.ENABLE_TRIGGER_GROUPS,
                parameters);
    }

    public void setRecordAlloc(boolean record) {
        // The local flag is updated first, so sendInitialRecordingState later replays the latest
        // choice.
        allocRecording = record;
        com.zendeno.core.comm.request.RecordingParams parameters = new com.zendeno.core.comm.request.RecordingParams(
                record, frame.getSession().getRecordingFilter());
        connection.sendCommand(com.zendeno.core.comm.CommandType.SET_RECORD_ALLOC,
                parameters);
    }

    public void setRecordCpu(boolean record) {
        cpuRecording = record;
        com.zendeno.core.comm.request.RecordingParams parameters = new com.zendeno.core.comm.request.RecordingParams(
                record, frame.getSession().getRecordingFilter());
        connection.sendCommand(com.zendeno.core.comm.CommandType.SET_RECORD_CPU,
                parameters);
        // Starting CPU recording clears the CPU view's data; only CPU changes notify the frame.
        if (record) {
            frame.getViewManager()
                    .getView(com.zendeno.frontend.view.CpuView.class)
                    .clearData(false, false);
        }
        frame.recordingStateChanged();
    }

    public void setTraceRecord(boolean recordTraces, boolean recordMonitorContention,
            int lowerTimeLimit) {
        connection.sendCommand(com.zendeno.core.comm.CommandType.SET_TRACE_RECORD,
                new com.zendeno.core.comm.request.TraceRecordingParams(
                        recordTraces, recordMonitorContention, lowerTimeLimit));
        // Stopping trace recording immediately asks for the recorded traces.
        if (!recordTraces) {
            requestTraces();
        }
    }

    public void requestTraces() {
        connection.sendCommand(com.zendeno.core.comm.CommandType.GET_TRACES);
    }

    public LoadInfo requestLoadInfo() {
        // Blocks the calling thread until the load info or a final event arrives; null when not
        // connected.
        final BlockingRequest requestor = new BlockingRequest();
        final LoadInfo response = requestor.requestAndAwait(
                com.zendeno.core.comm.CommandType.GET_LOAD_INFO_CONNECTED, null, LoadInfo.class);
        return response;
    }

    public com.zendeno.core.comm.response.ExecutionSitesResponse requestExecutionSites(com.zendeno.core.comm.request.ExecutionSitesParams parameters) {
        final BlockingRequest requestor = new BlockingRequest();
        final com.zendeno.core.comm.response.ExecutionSitesResponse response = requestor
                .requestAndAwait(com.zendeno.core.comm.CommandType.GET_EXECUTION_SITES,
                        parameters, com.zendeno.core.comm.response.ExecutionSitesResponse.class);
        return response;
    }

    public void setRecordMethodStatistics(boolean enable) {
        connection.sendCommand(com.zendeno.core.comm.CommandType.SET_RECORD_METHOD_STATISTICS,
                new com.zendeno.core.comm.request.BooleanParams(enable));
        // Stopping method statistics immediately fetches the collected statistics.
        if (!enable) {
            requestMethodStatistics();
        }
    }

    public void setRecordMonitors(boolean enable) {
        com.zendeno.config.monitor.MonitorSettings settings = frame
                .getSession().getMonitorSettings();
        // The thresholds are read from the session's monitor settings on each call.
        connection.sendCommand(com.zendeno.core.comm.CommandType.SET_RECORD_MONITORS,
                new MonitorRecordingParams(
                        enable, settings.getBlockingThreshold(), settings.getWaitingThreshold()));
    }

    public void requestMethodStatistics() {
        connection.sendCommand(com.zendeno.core.comm.CommandType.GET_METHOD_STATISTICS);
    }

    public void requestThreadDump(boolean recordStatistics) {
        connection.sendCommand(com.zendeno.core.comm.CommandType.THREAD_DUMP, new ThreadDumpParams(recordStatistics));
    }

    public void setRecordProbeData(com.zendeno.core.comm.request.ProbeRecordingParams params) {
        connection.sendCommand(com.zendeno.core.comm.CommandType.SET_RECORD_PROBE_DATA, params);
    }

    /**
     * @return whether the current view filter accepts the class name
     */
    public boolean isFilterAccepting(String className) {
        return viewFilter.accepts(className);
    }

    private void handleSnapshotEvent(com.zendeno.core.comm.event.UpdateEvent event) {
        // Runs first for every data and command event: save answers are handled on the event
        // thread, and a fatal connection status tears the session down.
        DataResponse response = event.getResponse();
        if (response instanceof SnapshotSaveResponse) {
            EdtUtil.runOnEdt(new Runnable() {
                @Override
                public void run() {
                    handleSnapshotSaved(response);
                }
            });
        } else if (response instanceof ConnectionStatusResponse) {
            ConnectionStatusResponse connectionEvent = (ConnectionStatusResponse) response;
            if (connectionEvent.isFatal()) {
                handleConnectionError(
                        com.zendeno.core.comm.event.UpdateEvent.Type.UNRECOVERABLE_ERROR,
                        connectionEvent.getMessage());
            }
        } else if (response instanceof com.zendeno.core.comm.response.HprofSaveResponse) {
            EdtUtil.runOnEdt(new Runnable() {
                @Override
                public void run() {
                    handleHprofSaved(response);
                }
            });
        }
    }

    private void handleHprofSaved(DataResponse response) {
        final com.zendeno.core.comm.response.HprofSaveResponse hpropSaveResponse = (com.zendeno.core.comm.response.HprofSaveResponse) response;
        // The progress dialog opened by saveHprofSnapshot is hidden before any message.
        hideProgressDialog();
        // LOCAL_RECOVERABLE means the dump was saved to another file: the error names both files
        // and handling goes on with the saved file; any other non-OK status only reports and
        // stops.
        if (hpropSaveResponse.getStatus() == com.zendeno.core.comm.response.SaveResponse.Status.LOCAL_RECOVERABLE) {
            MessageDialogs
                    .showMessageLater(frame.getWindow(),
                            "HPROF snapshot could not be saved",
                            "An error occurred while saving the HPROF snapshot to\t\n"
                                    + hpropSaveResponse.getTargetFile()
                                    + (hpropSaveResponse.getError() != null ? "\n\n"
                                            + hpropSaveResponse.getError() : "")
                                    + "\n\nSnapshot was saved to\t\n" + hpropSaveResponse.getSavedFile(),
                            0);
        } else if (hpropSaveResponse.getStatus() != com.zendeno.core.comm.response.SaveResponse.Status.OK) {
            MessageDialogs
                    .showMessageLater(frame.getWindow(),
                            "HPROF snapshot could not be saved",
                            "An error occurred while saving the HPROF snapshot to\t\n"
                                    + hpropSaveResponse.getTargetFile()
                                    + (hpropSaveResponse.getError() != null ? "\n\n"
                                            + hpropSaveResponse.getError() : ""),
                            0);
            return;
        }
        // With a connected IdeCommunicator and a profiling command, the saved file goes to the
        // IdeCommunicator; otherwise a controller from FrontendApplication opens it as a snapshot.
        if (frame.getIdeCommunicator() != null
                && frame.getProfilingCommand() != null
                && frame.getIdeCommunicator().isConnected()) {
            frame.getIdeCommunicator().sendHprofSnapshot(frame.getProfilingCommand(), hpropSaveResponse.getSavedFile(),
                    hprofOptionOne, hprofOptionTwo);
        } else {
            FrontendApplication.getInstance().getController(false).openSnapshot(
                    hpropSaveResponse.getSavedFile(), hprofOptionOne,
                    hprofOptionTwo, true);
        }
    }

    private void handleSnapshotSaved(DataResponse response) {
        // Hides the save dialog, re-enables progress events and resets the cursor whatever the
        // status.
        hideProgressDialog();
        suppressProgress = false;
        frame.setCursor((Cursor) null);
        final SnapshotSaveResponse snapshotSaveResponse = (SnapshotSaveResponse) response;
        switch (snapshotSaveResponse.getStatus()) {
            case GENERAL:
                MessageDialogs.showMessageLater(frame.getWindow(),
                        "An error occurred during saving.", null, 0);
                break;
            case TEMP_FILE:
                MessageDialogs.showMessageLater(frame.getWindow(), "Error saving snapshot",
                        "The selected file could not be created. The snapshot has been "
                                + "saved to\n\n" + snapshotSaveResponse.getSavedFile(),
                        0);
                break;
            // On OK, a backup file means an existing file or directory was in the way of the
            // analysis cache; the message names its type and the backup path.
            case OK:
                File backupFile = snapshotSaveResponse.getBackupFile();
                if (backupFile != null) {
                    StringBuilder details = new StringBuilder();
                    String type = backupFile.isDirectory() ? "directory"
                            : "file";
                    details.append("\n\nThere was an existing ");
                    details.append(type);
                    details.append(" whose name collided with the ");
                    details.append(type);
                    details.append(" name\n");
                    details.append("for the heap dump analysis cache. A backup has been created at\n\n");
                    details.append(backupFile);
                    details.append("\n\nwith the original contents of the ");
                    details.append(type);
                    details.append(".");
                    MessageDialogs.showMessageLater(frame.getWindow(),
                            "Snapshot was saved to file.", details.toString(),
                            1);
                } else {
                    // Saves requested through saveSnapshotOnExit queue further handling on the
                    // event thread; others show a success notification.
                    if (pendingSaveFile != null) {
                        MessageDialogs.runLater(new Runnable() {
                            @Override
                            public void run() {
                                frame.setSnapshotFile(pendingSaveFile);
                                if (snapshotSaveResponse.getAnalysisDirectory() != null
                                        && snapshotSaveResponse.getAnalysisDirectory()
                                                .isDirectory()) {
                                    frame.getScheduler().execute(
                                            moveAnalysisDirectory(snapshotSaveResponse.getAnalysisDirectory(),
                                                    pendingSaveFile));
                                }
                                frame.updateTitle();
                                frame.addRecentSnapshot(pendingSaveFile);
                                frame.getNotifier().show(
                                        "A snapshot was taken just before the JVM has exited",
                                        com.zendeno.frontend.action.SaveSnapshotAction.ICON);
                            }
                        });
                    } else {
                        frame.getNotifier().show(
                                "Snapshot was saved successfully", com.zendeno.frontend.action.SaveSnapshotAction.ICON);
                    }
                }
                break;
            default:
                break;
        }
        // Cleared after every save answer, whatever its status.
        pendingSaveFile = null;
    }

    private static Runnable moveAnalysisDirectory(final File analysisDir,
            final File snapshotFile) {
        return new Runnable() {
            @Override
            public void run() {
                // The analysis directory moves next to the snapshot with .analysis appended, so
                // /data/app.jps gets /data/app.jps.analysis; a directory already there is deleted
                // first.
                File newAnalysisDir = new File(
                        snapshotFile.getAbsolutePath() + ".analysis");
                if (newAnalysisDir.isDirectory()) {
                    com.zendeno.core.util.io.FileUtils.delete(newAnalysisDir, false);
                }
                // When rename fails, for example across file systems, the directory is copied and
                // the source deleted in finally, whether or not the copy succeeded.
                if (!analysisDir.renameTo(newAnalysisDir)) {
                    System.err.println("could not rename " + analysisDir);
                    try {
                        com.zendeno.core.util.io.FileUtils.copy(analysisDir,
                                newAnalysisDir);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } finally {
                        com.zendeno.core.util.io.FileUtils.delete(analysisDir, true);
                    }
                }
            }
        };
    }

    private void dispatchResponse(com.zendeno.core.comm.event.UpdateEvent event) {
        // Save answers and fatal status are handled first, then the heap state is synced and
        // counts recorded, so listeners run after the view manager has the latest memory data.
        handleSnapshotEvent(event);
        syncHeapState();
        final DataResponse response = event.getResponse();
        com.zendeno.core.comm.event.DataEvent responseEvent = new com.zendeno.core.comm.event.DataEvent(this, response);
        if (response instanceof com.zendeno.core.comm.response.CountedResponse) {
            com.zendeno.core.comm.response.CountedResponse eventCountResponse = (com.zendeno.core.comm.response.CountedResponse) response;
            int count = eventCountResponse.getCount();
            // Only positive counts are stored, so a zero leaves the previous count, and with it
            // the throttling in isDue, in place.
            if (count > 0) {
                eventCounts.put(eventCountResponse.getClass(), count);
            }
        }
        com.zendeno.core.comm.event.DataListener callback;
        synchronized (pendingCallbacks) {
            // A pending callback is removed and gets the response alone; the class listeners only
            // see responses without a callback.
            callback = pendingCallbacks.remove(response.getRequestId());
        }
        if (callback != null) {
            callback.dataReceived(responseEvent);
        } else {
            synchronized (dataListeners) {
                List<DataListenerEntry> list = dataListeners.get(response.getClass());
                if (list != null) {
                    // Headless mode iterates over a copy of the list.
                    if (FrontendApplication.getInstance().isHeadless()) {
                        list = new ArrayList<>(list);
                    }
                    // Listeners run in priority order while the dataListeners lock is held.
                    for (DataListenerEntry entry : list) {
                        entry.getListener().dataReceived(responseEvent);
                    }
                }
            }
        }
    }

    private void syncHeapState() {
        final com.zendeno.core.comm.response.MemoryData memorySnapshot = connection
                .getMemoryData();
        final com.zendeno.core.util.collections.LongMap classMap;
        final Map objectMap;
        final Map clusterMap;
        final com.zendeno.core.comm.response.counts.ObjectCounts newObjectCounts;
        final com.zendeno.core.comm.response.counts.ObjectCounts livingObjectCounts;
        // Without memory data, empty maps and counts are passed, so the view manager always
        // receives non-null values.
        if (memorySnapshot != null) {
            classMap = memorySnapshot.getClassMap();
            objectMap = memorySnapshot.getObjectMap();
            clusterMap = memorySnapshot.getClusterMap();
            newObjectCounts = memorySnapshot.getNewObjectCounts();
            livingObjectCounts = memorySnapshot.getLivingObjectCounts();
        } else {
            classMap = new LongHashMap<>();
            objectMap = new HashMap<>();
            clusterMap = new HashMap<>();
            newObjectCounts = new com.zendeno.core.comm.response.counts.ObjectCounts();
            livingObjectCounts = new com.zendeno.core.comm.response.counts.ObjectCounts();
        }
        ClusterCounts clusterCounts = connection.getClusterCounts();
        if (clusterCounts == null) {
            clusterCounts = new ClusterCounts();
        }

        frame.getViewManager().updateMemoryData(classMap, objectMap,
                clusterMap, clusterCounts, newObjectCounts, livingObjectCounts);
    }

    private void startSnapshotView() {
        frame.getViewManager().refresh();
        // connected becomes true here on the event thread; the blocking string and long helpers
        // check it.
        connected = true;
        com.zendeno.frontend.action.MenuBarManager menuBarManager = frame
                .getMenuBarManager();
        // Menu bar state is switched only for a first session, see isFirstSession.
        if (isFirstSession()) {
            menuBarManager.connected();
        }
        frame.getSessionAction().setEnabled(true);
        frame.getSaveAction().setEnabled(true);
        frame.getRunGcAction().setEnabled(true);
        frame.getMarkHeapAction().setEnabled(true);
        frame.getDetachAction().setEnabled(true);
        frame.getRecordingControls().reset();
        frame.getStatusBar().setStartTime(getStartTime());
        // Live sessions enable the recording and dump actions; a snapshot enables the heap dump
        // action only when it contains a heap snapshot.
        if (!snapshotMode) {
            frame.getStatusBar().setConnectionState(1);
            frame.getHeapDumpAction().setEnabled(true);
            frame.getCpuRecordingAction().setEnabled(true);
            frame.getAllocRecordingAction().setEnabled(true);
            frame.getThreadDumpAction().setEnabled(true);
            frame.getTriggerAction().setEnabled(true);
            frame.getRecordingControls().setEnabled(true);
            frame.getMonitorRecordingAction().setEnabled(true);
        } else {
            frame.getHeapDumpAction().setEnabled(frame.getHeapSnapshot() != null);
            frame.getStatusBar().setConnectionState(4);
        }
    }

    private boolean isFirstSession() {
        // True unless both an IdeCommunicator exists and an on-exit save is pending; without a
        // communicator it is always true.
        return frame.getIdeCommunicator() == null || pendingSaveFile == null;
    }

    /**
     * Disconnect the session manually.
     * 
     * @see #disconnectSession(boolean)
     */
    public synchronized void disconnectSession() {
        disconnectSession(false);
    }

    public synchronized void disconnectSession(boolean messageSent) {
        ViewManager memoryTree = frame.getViewManager();
        // Leaves waiting mode if a connect never finished.
        if (memoryTree.isWaiting()) {
            memoryTree.setWaiting(false);
        }
        connected = false;
        // Wakes any thread waiting in StringResolver; as connected is already false, no new string
        // request will wait.
        synchronized (stringResolver) {
            // make sure no threads are waiting
            stringResolver.notifyAll();
        }
        frame.sessionStopped();
        frame.getSessionAction().setEnabled(true);
        frame.getStatusBar().setConnectionState(2);
        com.zendeno.frontend.console.Console console = frame
                .getConsole();
        if (console != null) {
            console.close();
        }
        com.zendeno.frontend.action.MenuBarManager menuBarManager = frame
                .getMenuBarManager();
        if (isFirstSession()) {
            menuBarManager.disconnected();
        }
        if (!snapshotMode) {
            menuBarManager.setEnabled(true);
        }
        frame.getHeapDumpAction().setEnabled(false);
        frame.getCpuRecordingAction().setEnabled(false);
        frame.getAllocRecordingAction().setEnabled(false);
        frame.getThreadDumpAction().setEnabled(false);
        frame.getTriggerAction().setEnabled(false);
        frame.getRecordingControls().setEnabled(false);
        frame.getMonitorRecordingAction().setEnabled(false);
        frame.getProbeRecordingAction().setEnabled(false);
        frame.getRunGcAction().setEnabled(false);
        frame.getMarkHeapAction().setEnabled(false);
        frame.getMainPanel().repaint();
        // Stops auto reconnect for this session.
        if (autoReconnectThread != null) {
            autoReconnectThread.interrupt();
        }
        IdeCommunicator communicator = frame.getIdeCommunicator();
        AbstractProfilingCommand profilingCommand = frame.getProfilingCommand();
        // Unless the caller already sent one, the IdeCommunicator learns of the end: a
        // snapshot-saved message when an on-exit save is pending, otherwise a disconnected
        // message.
        if (!messageSent && communicator != null
                && profilingCommand != null) {
            if (pendingSaveFile != null) {
                communicator.sendSnapshotSaved(profilingCommand);
            } else {
                communicator.sendDisconnected(profilingCommand);
            }
        }
    }

    private void startTimers() {
        // Refresh, monitor and telemetry timers start together; the timeline timer is started
        // separately.
        startRefreshTimer();
        startMonitorTimer();
        startTelemetryTimer();
    }

    final void cancelTimers(boolean cancelTimeline) {
        // With false the timeline timer is cancelled too; with true it keeps running while the
        // others stop.
        if (!cancelTimeline && timelineTimer != null) {
            timelineTimer.cancel();
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (monitorTimer != null) {
            monitorTimer.cancel();
        }
        if (telemetryTimer != null) {
            telemetryTimer.cancel();
        }
    }

    private void startTimelineTimer() {
        // A daemon timer ticking every second from now, with the current time given to the task as
        // its offset.
        timelineTimer = new Timer(true);
        final long offset = System.currentTimeMillis();
        timelineTimer.scheduleAtFixedRate(new ElapsedTimeTask(this, offset),
                0, 1000);
    }

    private void startRefreshTimer() {
        refreshTimer = new Timer(true);
        // The update interval is in seconds; 5 gives a 5000 ms period after the initial delay.
        final int refreshRate = frame.getSession().getUpdateInterval() * 1000;
        refreshTimer.schedule(new ViewRefreshTask(this), INITIAL_DELAY_MS,
                refreshRate);
    }

    final void refreshProbeTimeline() {
        ViewManager memoryTree = frame.getViewManager();
        // Only timelines that are showing are refreshed.
        for (com.zendeno.frontend.view.ProbeView pane : memoryTree.getViews(com.zendeno.frontend.view.ProbeView.class)) {
            if (pane.getTimeline().isShowing()) {
                pane.refreshTimeline();
            }
        }
    }

    private void startMonitorTimer() {
        monitorTimer = new Timer(true);
        // Runs at the telemetry interval; each request is sent only if some trigger listener
        // accepts its name.
        final int refreshRate = frame.getSession().getTelemetryInterval() * 1000;
        monitorTimer.schedule(new TimerTask() {
            // Remaining wait per set of event classes for isDue; it belongs to this timer task, so
            // it starts empty whenever the timer is recreated.
            private Map<Set<Class<? extends com.zendeno.core.comm.response.CountedResponse>>, Integer> ticks = new HashMap<>();

            @Override
            public void run() {
                if (isTriggerAccepted("threads")) {
                    requestThreadDescriptions();
                }
                if (isTriggerAccepted("monitorCurrent")) {
                    requestMonitorUsageCurrent();
                }
                if (isTriggerAccepted("monitorHistory")) {
                    requestMonitorUsageHistory();
                }
                if (isTriggerAccepted("heapUsage")) {
                    sendHeapUsageRequest();
                }
                // Total heap and allocation refreshes are also throttled by the event counts the
                // agent reported.
                if (isTriggerAccepted("allObjects")
                        && isDue(AllObjectsResponse.class)) {
                    requestTotalHeapUsage();
                }
                if (isTriggerAccepted("allocations")
                        && isDue(com.zendeno.core.comm.response.AllocationResponse.class, com.zendeno.core.comm.response.AllocationHotspotResponse.class)) {
                    frame.getViewManager()
                            .getView(com.zendeno.frontend.view.AllocationView.class)
                            .refresh(true);
                }
            }

            // skips refreshes while the agent reports large event counts
            @SafeVarargs
            private final boolean isDue(
                    Class<? extends com.zendeno.core.comm.response.CountedResponse>... filteredEvents) {
                // With a 1000 ms rate and a max count of 300, the first call stores 300 * 10 -
                // 1000 = 2000 and skips, the next stores 1000 and skips, the third reaches 0,
                // removes the entry and refreshes, so every third tick runs; a count of 100 or
                // less gives 0 at once and every tick runs.
                final Integer maxEventCount = getMaxCountFor(filteredEvents);
                if (maxEventCount != null) {
                    // The key is a set, so the same classes passed in any order share one entry.
                    final Set<Class<? extends com.zendeno.core.comm.response.CountedResponse>> eventSet = new HashSet<>(
                            Arrays.asList(filteredEvents));
                    Integer data = ticks.get(eventSet);
                    int value = data != null ? data - refreshRate
                            : maxEventCount * SCALE_FACTOR - refreshRate;
                    if (value > 0) {
                        ticks.put(eventSet, value);
                        return false;
                    }
                    if (data != null) {
                        ticks.remove(eventSet);
                    }
                }
                return true;
            }
        }, INITIAL_DELAY_MS, refreshRate);
    }

    private void startTelemetryTimer() {
        telemetryTimer = new Timer(true);
        // Shares the telemetry interval with the monitor timer but does no count throttling.
        final int refreshRate = frame.getSession().getTelemetryInterval() * 1000;
        telemetryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isTriggerAccepted("telemetry")) {
                    requestTelemetryData();
                }
                if (isTriggerAccepted("probeTelemetries")) {
                    requestProbeTelemetriesData();
                }
                if (isTriggerAccepted("probeTimeLine")) {
                    refreshProbeTimeline();
                }
                // The MBean browser refreshes its values itself; no command is sent from here.
                if (isTriggerAccepted("mbeanData")) {
                    frame.getViewManager()
                            .getView(MBeanView.class)
                            .getBrowser().refreshValues();
                }
            }
        }, INITIAL_DELAY_MS, refreshRate);
    }

    private boolean isTriggerAccepted(String triggerName) {
        // The first accepting listener is enough; with no listeners nothing is polled.
        synchronized (listeners) {
            for (TriggerListener listener : listeners) {
                if (listener.acceptsTrigger(triggerName)) {
                    if (com.zendeno.core.comm.Connection.DEBUG) {
                        System.err.println(listener.getClass().getName()
                                + " triggers " + triggerName);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private void onSessionEnded() {
        // A DEAD JVM counts as a normal exit; any other state is reported as a crash or, for
        // remote attach, a lost network connection.
        if (connection.getJvmState() == com.zendeno.core.comm.JvmState.DEAD) {
            // The JVM has exited.
            if (com.zendeno.config.GlobalConfig.getInstance().getGeneralSettings()
                    .getNotice(com.zendeno.config.notice.NoticeType.VM_EXIT_WARNING)
                    .isShown()) {
                // When the notice is enabled the dialog opens at once and receives the notice
                // type; otherwise a status-bar notification appears whose action opens the dialog
                // without it.
                showJvmExited(true);
            } else {
                frame.getStatusBar().showNotification("The JVM has exited",
                        new AbstractAction() {
                            {
                                putValue(SMALL_ICON, Icons.JVM_EXITED);
                            }

                            @Override
                            public void actionPerformed(
                                    ActionEvent ae) {
                                showJvmExited(false);
                            }
                        });
            }
        } else {
            // The Jvm has crashed.
            if (com.zendeno.config.GlobalConfig.getInstance().getGeneralSettings()
                    .getNotice(com.zendeno.config.notice.NoticeType.VM_CRASH_WARNING)
                    .isShown()) {
                showConnectionLost(true);
            } else {
                String notificationMessage = "The JVM has terminated unexpectedly";
                // Remote attach sessions word the notification as a lost network connection.
                if (frame.getSession().getSessionType() == com.zendeno.config.session.SessionType.REMOTE_ATTACH) {
                    notificationMessage = "Network connection has been lost";
                }
                frame.getStatusBar().showNotification(notificationMessage,
                        new AbstractAction() {
                            {
                                putValue(SMALL_ICON, Icons.JVM_CRASHED);
                            }

                            @Override
                            public void actionPerformed(
                                    ActionEvent ae) {
                                showConnectionLost(false);
                            }
                        });
            }
        }
    }

    private void showJvmExited(boolean offerCheckBox) {
        MessageDialogs
                .showNoticeLater(frame.getWindow(),
                        "JVM has exited",
                        "The JVM has exited. Some profiling information will not be available.\n\n"
                                + "You can prevent the JVM from exiting or automatically switch to a snapshot"
                                + "\nby changing the \"JVM exit action\" in the \"Session Startup\" dialog.",
                        2,
                        offerCheckBox ? com.zendeno.config.notice.NoticeType.VM_EXIT_WARNING
                                : null);
    }

    private void showConnectionLost(boolean offerCheckBox) {
        MessageDialogs
                .showNoticeLater(frame.getWindow(),
                        "Connection to the profiled JVM was lost",
                        connectionLostMessage(),
                        0,
                        offerCheckBox ? com.zendeno.config.notice.NoticeType.VM_CRASH_WARNING
                                : null);
    }

    private String connectionLostMessage() {
        // Remote attach sessions open the text with the lost network connection, as the JVM may
        // still be running; both variants append the same strategy list.
        if (frame.getSession().getSessionType() == com.zendeno.config.session.SessionType.REMOTE_ATTACH) {
            return "The network connection has been lost. "
                    + "The JVM might have terminated unexpectedly.\n\n"
                    + "If the JVM has crashed, please try the following strategies:\n\n"
                    + buildStrategyText();
        }
        return "The JVM has terminated unexpectedly. "
                + "Please try the following strategies:\n\n"
                + buildStrategyText();
    }

    private String buildStrategyText() {
        final StringBuilder message = new StringBuilder();
        // For local attach the advice depends on the attached JVM: with sharing enabled it
        // suggests -Xshare:off and the server VM, otherwise it advises against local attach; every
        // session gets the -Xmx and settings tips.
        if (frame.getSession().getSessionType() == com.zendeno.config.session.SessionType.LOCAL_ATTACH) {
            com.zendeno.attach.JvmProcess attachedJvm = getAttachedJvmOrNull();
            if (attachedJvm != null && attachedJvm.isSharingEnabled()) {
                message.append("* Start the profiled JVM with the "
                        + "VM parameter \"-Xshare:off\"\n\n");
                message.append("* Start the profiled JVM with the server VM instead of the client VM\n\n");
            } else {
                message.append("* Do not use local attach mode for profiling\n\n");
            }
        }
        message.append("* Reduce the -Xmx value of the profiled application\n\n");
        message.append("* Change your profiling settings (e.g. from dynamic instrumentation "
                + "to sampling)");
        return message.toString();
    }

    private com.zendeno.attach.JvmProcess getAttachedJvmOrNull() {
        // The preselected JVM wins over the dialog's selection; null when neither exists.
        if (attachableJvm != null) {
            return attachableJvm;
        }
        if (attachDialog != null) {
            return attachDialog.getSelectedJvm();
        }
        return null;
    }

    /**
     * The JVM a local attach goes to; the pieces that attach call it.
     */
    final com.zendeno.attach.JvmProcess requireAttachableJvm() {
        return getAttachedJvm();
    }

    /**
     * Whether a view wants the data of this group refreshed; the groups are trigger names.
     */
    static boolean isGroupEnabled(SessionController owner, String group) {
        // Static entry to isTriggerAccepted for code that holds an owner controller.
        return owner.isTriggerAccepted(group);
    }

    /**
     * Reports a failure while the connection is renewed; the renewal goes on.
     */
    void handleConnectionFailure(Exception e) {
        // Prints the stack trace and shows the message later on the event thread.
        e.printStackTrace();
        MessageDialogs.showMessageLater(frame.getWindow(), "Connection error", e.getMessage(), 0);
    }

    final com.zendeno.attach.JvmProcess getAttachedJvm() {
        // Throws a NullPointerException naming AttachableJvm when no JVM is known, so callers get
        // a non-null result or an exception.
        com.zendeno.attach.JvmProcess jvm = getAttachedJvmOrNull();
        if (jvm != null) {
            return jvm;
        } else {
            throw new NullPointerException("AttachableJvm");
        }
    }

    public void saveSnapshotOnExit(File file) {
        // pendingSaveFile is set before the save, so the save answer and disconnectSession treat
        // it as an on-exit save.
        pendingSaveFile = file;
        saveSnapshot(file, true);
    }

    /**
     * Saves the snapshot in the background.
     *
     * @param file the file under which to save the snapshot
     */
    public void saveSnapshot(final File file, final boolean disconnect) {
        final ViewManager memoryTree = frame.getViewManager();
        // The SNAPSHOT_SAVED view event is fired before the save job runs.
        memoryTree.fireEvent(new com.zendeno.core.model.ViewEvent(
                com.zendeno.core.model.ViewEventType.SNAPSHOT_SAVED, memoryTree.getTime()),
                memoryTree);
        Runnable snapshotSaveJob = new Runnable() {
            @Override
            public void run() {
                // The dialog's save job fails at once when not connected; on failure it shows a
                // message and hides the dialog, while on success handleSnapshotSaved hides it once
                // the save answer arrives.
                if (isConnected() && connection.saveSnapshot(file, heapSession, disconnect,
                        com.zendeno.config.GlobalConfig.getInstance().getGeneralSettings().isCacheAnalysis())) {
                    FrontendApplication.getInstance().snapshotSaved(file);
                } else {
                    MessageDialogs.showMessageLater(frame.getWindow(),
                            "Error during saving.", null, 0);
                    hideProgressDialog();
                }
            }
        };
        progressDialog = new com.ejt.framework.gui.ProgressDialog(
                frame.getWindow(), "Please wait", false, "Saving snapshot ...", null,
                false, snapshotSaveJob, null);
        progressDialog.setVisible(true);
    }

    @Override
    public void dataReceived(com.zendeno.core.comm.event.DataEvent dataEvent) {
        final DataResponse response = dataEvent.getResponse();
        // Only attach sessions check the agent's settings: a non-empty config is parsed, its
        // session for the reported id compared with the pending one, and on mismatch a warning is
        // shown and the actual settings are copied into the current session.
        if (response instanceof SessionSettings) {
            if (frame.getSession().getSessionType().getCategory() == com.zendeno.config.session.SessionCategory.ATTACH) {
                final Session pendingSettings = frame.getSession();
                SessionSettings applySettingsResponse = (SessionSettings) response;
                if (applySettingsResponse.getConfig() != null
                        && !applySettingsResponse.getConfig().isEmpty()) {
                    Session actualSettings = com.zendeno.config.GlobalConfig
                            .parse(applySettingsResponse.getConfig()).getSession(
                                    String.valueOf(applySettingsResponse.getSessionId()));
                    if (!actualSettings.matches((Object) pendingSettings)) {
                        MessageDialogs
                                .showMessageLater(frame.getWindow(),
                                        "Configuration mismatch",
                                        "Some profiling settings could not be set, since the application was\n"
                                                + "already running with different profiling settings.",
                                        2);
                        frame.getCurrentSession().applyFrom(actualSettings);
                        frame.getViewManager().refresh();
                    }
                }
                // Recording on start is replayed here when the JVMTI version is not JVMTI11.
                if (connection.getJvmtiVersion() != com.zendeno.core.comm.JvmtiVersion.JVMTI11) {
                    if (pendingSettings.isRecordCpuOnStart()) {
                        setRecordCpu(true);
                    }
                    if (pendingSettings.isRecordAllocOnStart()) {
                        setRecordAlloc(true);
                    }
                }
            }
        } else if (response instanceof ProbeDescriptionsResponse) {
            // Probe descriptions are sent to the IdeCommunicator first and then update the view
            // manager's probe registry.
            ProbeDescriptionsResponse probeDescriptions = (ProbeDescriptionsResponse) response;
            sendProbeNames(probeDescriptions);
            frame.getViewManager().getProbeRegistry()
                    .update(probeDescriptions.getDescriptions());
        }
    }

    private void sendProbeNames(ProbeDescriptionsResponse response) {
        // Only complete descriptions are sent, and only when an IdeCommunicator exists.
        if (response.isComplete()) {
            final IdeCommunicator communicator = getFrame().getIdeCommunicator();
            if (communicator != null) {
                List<com.zendeno.agent.probe.ProbeInfo> probes = new ArrayList<>(response.getProbeMap()
                        .values());
                Collections.sort(probes, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareProbes((com.zendeno.agent.probe.ProbeInfo) o1, (com.zendeno.agent.probe.ProbeInfo) o2);
                    }

                    // Known probe types sort by enum order and come before unknown ones, which
                    // sort by name; two unknown probes b and a end up as a, b after all known
                    // ones.
                    private int compareProbes(com.zendeno.agent.probe.ProbeInfo p1, com.zendeno.agent.probe.ProbeInfo p2) {
                        com.zendeno.config.ProbeType profile1 = com.zendeno.config.ProbeType.forId(p1.getId());
                        com.zendeno.config.ProbeType profile2 = com.zendeno.config.ProbeType.forId(p2.getId());
                        if (profile1 == null && profile2 == null) {
                            return p1.getName().compareTo(p2.getName());
                        }
                        if (profile1 == null) {
                            return 1;
                        }
                        if (profile2 == null) {
                            return -1;
                        }
                        return profile1.ordinal() - profile2.ordinal();
                    }
                });
                List<ProbeDescriptor> probeDescriptors = new ArrayList<>();
                for (com.zendeno.agent.probe.ProbeInfo probe: probes) {
                    // Only payload probes are sent: known types with their own id, name, category
                    // and built-in flag, unknown ones with a payload name under the PROBES
                    // category as not built in; the rest are dropped.
                    if (probe.isPayload()) {
                        com.zendeno.config.ProbeType profile = com.zendeno.config.ProbeType.forId(probe.getId());
                        if (profile != null) {
                            probeDescriptors.add(new ProbeDescriptor(
                                    profile.getId(), profile.toString(),
                                    profile.getCategory().toString(),
                                    profile.isBuiltIn()));
                        } else if (probe.getPayloadName() != null) {
                            probeDescriptors.add(new ProbeDescriptor(
                                    probe.getId(), probe.getName(),
                                    com.zendeno.config.ProbeCategory.PROBES.toString(), false));
                        }
                    }
                }
                String sessionId = frame.getProfilingCommand().getSessionId();
                communicator.send(new DataCommand.ProbeNameDataCommand(
                        sessionId, probeDescriptors));
                frame.getIdeBridge().refresh();
            }
        }
    }

    public int getPendingRequestCount() {
        return connection.getPendingRequestCount();
    }

    public long getBytesReceived() {
        return connection.getBytesReceived();
    }

    public long getReceivedBytesDelta() {
        // The delta and elapsed-time getters return 0 without a connection, while getBytesReceived
        // and getPendingRequestCount need one.
        return connection == null ? 0 : connection.getReceivedBytesDelta();
    }

    public long getSentBytesDelta() {
        return connection == null ? 0 : connection.getSentBytesDelta();
    }

    public long getElapsedTime() {
        return connection == null ? 0 : connection.getElapsedTime();
    }

    public void waitForPendingRequests() {
        connection.waitForPendingRequests();
    }

    /**
     * Wait for the next response of the specified class.
     * 
     * @param clazz
     *            the data class
     */
    public void waitForData(Class<? extends DataResponse> clazz) {
        final CountDownLatch c = new CountDownLatch(1);
        final com.zendeno.core.comm.event.DataListener responseListener = new com.zendeno.core.comm.event.DataListener() {

            @Override
            public void dataReceived(com.zendeno.core.comm.event.DataEvent dataEvent) {
                c.countDown();
            }
        };
        // Priority -1 places this latch before the default listeners. Only responses without a
        // pending callback reach it, since callbacks bypass class listeners; an interrupt ends the
        // wait early, and the listener is removed either way.
        addDataListenerWithPriority(clazz, responseListener, -1);
        try {
            c.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        removeDataListener(clazz, responseListener);
    }

    /**
     * Runs the specified runnable as soon as the command is processed.
     * 
     * @param c
     *            a runnable
     */
    public void runAfterPing(final Runnable c) {
        synchronized (pendingCallbacks) {
            // The ping's answer is a one-shot callback, so c runs on the event thread once that
            // answer is dispatched.
            final int callbackHash = connection.sendCommand(com.zendeno.core.comm.CommandType.PING, null);
            pendingCallbacks.put(callbackHash, new com.zendeno.core.comm.event.DataListener() {
                @Override
                public void dataReceived(com.zendeno.core.comm.event.DataEvent ed) {
                    MessageDialogs.runLater(c);
                }
            });
        }
    }

    /**
     * Requests termination of the profiled JVM.
     */
    public void terminateJvm() {
        // Also used as the connect dialog's cancel action.
        connection.terminate();
    }

    public boolean isTerminatedFromGui() {
        return connection.isTerminatedFromGui();
    }

    /**
     * Sends the current profiling settings to the agent.
     * 
     * @param window
     *            the window as the parent for the progress dialog
     */
    public void applySettings(Window window) {
        // The ReconnectTask is the dialog's job, as with saveSnapshot; the new dialog replaces any
        // earlier progressDialog reference.
        progressDialog = com.ejt.framework.gui.ProgressDialog.create(
                window, "Please wait", false,
                "Applying new profiling settings ...", null, false,
                new ReconnectTask(this), null);
        progressDialog.setVisible(true);
    }

    public long getMonitorTag(int hashCode) {
        // Blocks until the agent answers; returns 0 when not connected, since the handler's value
        // keeps its default then.
        return new LongResponseHandler().requestLong(com.zendeno.core.comm.CommandType.GET_MONITOR_TAG,
                new MonitorTagParams(hashCode));
    }

    /**
     * Same blocking scheme as getMonitorTag, with method name and object index as parameters.
     */
    public long getControlObjectTag(int objectIndex, String methodName) {
        return new LongResponseHandler().requestLong(com.zendeno.core.comm.CommandType.GET_CONTROL_OBJECT_TAG,
                new com.zendeno.core.comm.request.ControlObjectTagParams(methodName, objectIndex));
    }

    public boolean isRecordingTimerActive() {
        return connection.getRecordingTimer().isActive();
    }

    public void cancelRecordingTimer() {
        connection.getRecordingTimer().cancel();
    }

    public boolean requiresAsyncDisconnect() {
        return connection.requiresAsyncDisconnect();
    }

    public boolean isListening() {
        return connection != null
                && connection.getPort() > -1
                && connection.isListening();
    }

    public boolean isClosed() {
        return connection == null || connection.isClosed();
    }

    /**
     * Starts CPU or allocation recording if it was requested for this session.
     */
    public void sendInitialRecordingState() {
        frame.getRecordingControls().reset();
        // CPU recording takes precedence: with both flags set, as after opening a snapshot, only
        // CPU recording is started.
        if (cpuRecording) {
            setRecordCpu(true);
        } else if (allocRecording) {
            setRecordAlloc(true);
        }
    }

    public boolean isHeapDumpAvailable() {
        return connection == null ? false : connection.isHeapDumpAvailable();
    }

    public int getMaxRecordedObjects() {
        return connection == null ? Integer.MAX_VALUE : connection
                .getMaxRecordedObjects();
    }

    public com.zendeno.core.cpu.CpuMode getCpuMode() {
        return connection == null ? com.zendeno.core.cpu.CpuMode.NONE : connection
                .getCpuMode();
    }

    public com.zendeno.core.comm.request.RecordingSettings getRecordingSettings() {
        return connection == null ? null : connection.getRecordingSettings();
    }

    public boolean isRecordingActive() {
        return connection == null ? false : connection.isRecordingActive();
    }

    public Map<Long, ThreadInfo> getThreadInfos() {
        return connection == null ? Collections.<Long, ThreadInfo> emptyMap()
                : connection.getThreadInfos();
    }

    public long getStartTime() {
        return connection.getStartTime();
    }

    /**
     * @param requestType
     *            the type of the data request
     * @param request
     *            the request parameters
     * @param resultClass
     *            the expected type of the result
     * @return the requested data
     */
    public <P extends DataResponse> P requestAndAwait(com.zendeno.core.comm.CommandType requestType,
            com.zendeno.agent.comm.RequestParameters request, Class<P> resultClass) {
        // Unlike requestTyped, this neither checks the connected flag nor keeps events
        // dispatching, so it blocks whatever thread calls it.
        BlockingRequest requestor = new BlockingRequest();
        P response = requestor.requestAndAwait(requestType, request, resultClass);
        return response;
    }

    /**
     * @param expression
     *            the expression
     */
    public List<Object> evaluateExpression(String expression) {
        // Null without a connection; otherwise the connection's script evaluator computes the
        // values.
        return connection == null ? null : connection.getScriptEvaluator().evaluate(expression);
    }

    /**
     * @param expression
     *            the expression
     * @return the string result of the expression
     */
    public String evaluateExpressionAsString(String expression) {
        return connection == null ? null : connection.getScriptEvaluator().evaluateToString(expression, new EvaluationOptions(true));
    }

    public com.zendeno.core.model.HprofType getHprofType() {
        return connection == null ? com.zendeno.core.model.HprofType.NONE : connection.getHprofType();
    }

    public com.zendeno.core.model.TimelineData getTimeline() {
        // Without a connection an empty timeline constant is returned.
        return connection == null ? com.zendeno.core.comm.impl.ConnectionDefaults.EMPTY_TIMELINE : connection.getTimeline();
    }

    public ConnectionStatusResponse.SnapshotInfo getSnapshotInfo() {
        // Snapshot info exists only for snapshot connections; live sessions get null.
        if (connection instanceof SnapshotConnection) {
            return ((SnapshotConnection) connection).getSnapshotInfo();
        }
        return null;
    }

    public Map<String, com.zendeno.agent.probe.ProbeInfo> getProbes() {
        return connection.getProbes();
    }

    public boolean hasProbeData() {
        return connection == null ? false : connection.hasProbeData();
    }

    public GraphRequestDispatcher createGraphRequestDispatcher() {
        // The connection is captured once, so the dispatcher keeps using it even if a later
        // connect replaces the field; null when there is none.
        final com.zendeno.core.comm.Connection currentConnection = connection;
        return currentConnection == null ? null : new GraphRequestDispatcher(currentConnection,
                new GraphRequestHandler() {
            @Override
            public void handleGraphRequest(DataRequestCommand command, Object graph,
                    com.zendeno.agent.comm.RequestParameters data, com.zendeno.core.calltree2.CallNode callTree) {
                // Only CallGraphView graphs requested by a CPU graph command are shown, in the CPU
                // view's graph panel; other graphs are ignored.
                if (graph instanceof CallGraphView
                        && command instanceof DataRequestCommand.CpuGraphRequestCommand) {
                    frame
                            .getViewManager()
                            .getView(com.zendeno.frontend.view.CpuView.class)
                            .getGraphPanel().showGraph((CallGraphView) graph, (DataRequestCommand.CpuGraphRequestCommand) command);
                }
            }

            @Override
            public void requestProbe(String probeName) {
                // A probe request refreshes all showing probe timelines, whatever the probe name.
                refreshProbeTimeline();
            }
        });
    }

    /**
     * Allows blocking the current thread until the response has been received.
     *
     */
    private class BlockingRequest implements com.zendeno.core.comm.event.UpdateListener {

        /**
         * Each call creates a fresh instance, so its latch, response and expected type belong to a
         * single request.
         */
        private CountDownLatch latch;
        private DataResponse response;
        private Class<? extends DataResponse> expectedType;

        public <P extends DataResponse> P requestAndAwait(
                com.zendeno.core.comm.CommandType requestType,
                com.zendeno.agent.comm.RequestParameters request, Class<P> associatedResponse) {
            // State is set before sending, since the answer can arrive on another thread right
            // after sendCommand.
            expectedType = associatedResponse;
            response = null;
            resetLatch();
            try {
                connection.sendCommand(requestType, request, this);
            } catch (NotConnectedException e) {
                return null;
            }
            awaitResponse();
            // Casting null yields null, so a final event without a matching response returns null.
            return associatedResponse.cast(response);
        }

        @Override
        public void updateReceived(com.zendeno.core.comm.event.UpdateEvent event) {
            // Any response whose class is the expected type or a subtype completes the wait; a
            // final event of another type ends it without a response.
            if (event.getResponse() != null
                    && expectedType.isAssignableFrom(event.getResponse().getClass())) {
                // the views name the methods of a tree answer from the view host
                frame.getViewManager().getMethodInfos().putAll(((com.zendeno.core.comm.Connection)event.getSource()).classInfos().descriptors());
                response = event.getResponse();
                latch.countDown();
            } else if (event.getType().isFinal()) {
                latch.countDown();
            }
        }

        private void resetLatch() {
            latch = new CountDownLatch(1);
        }

        private void awaitResponse() {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // An interrupt is printed and the method returns whatever response was stored,
                // possibly null.
                e.printStackTrace();
            }
        }
    }

    /**
     * Retrieves the full string representation for a string object.
     *
     */
    private class StringResolver implements com.zendeno.core.comm.event.DataListener {

        /**
         * One shared instance, used under stringResolverLock; result holds the answer of the
         * latest request.
         */
        String result;

        public void requestStringAndWait(long string) {
            // result is reset, then the request is sent while holding the monitor; dataReceived's
            // notifyAll needs that monitor, so it can only run once wait has released it and an
            // early answer is not missed.
            result = null;
            synchronized (this) {
                // When not connected nothing is sent and result stays null.
                if (connected) {
                    requestStringData(string, this);
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
            }
        }

        public String getResult() {
            return result;
        }

        @Override
        public void dataReceived(com.zendeno.core.comm.event.DataEvent dataEvent) {
            try {
                StringDataResponse response = (StringDataResponse) dataEvent.getResponse();
                // A wrong response type or any other failure stores [Error]; the waiter is woken
                // in every case.
                result = response.getString();
            } catch (Exception e) {
                e.printStackTrace();
                result = "[Error]";
            } finally {
                synchronized (this) {
                    notifyAll();
                }
            }
        }

    }

    private class LongResponseHandler implements com.zendeno.core.comm.event.DataListener {

        /**
         * Same wait pattern as StringResolver with its own monitor; the callback is registered
         * under pendingCallbacks while this monitor is held, so the lock order is this handler,
         * then pendingCallbacks.
         */
        private long value;

        public long requestLong(com.zendeno.core.comm.CommandType requestType,
                com.zendeno.agent.comm.RequestParameters request) {
            synchronized (this) {
                if (connected) {
                    synchronized (pendingCallbacks) {
                        int callbackHash = connection.sendCommand(requestType, request);
                        pendingCallbacks.put(callbackHash, this);
                    }
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
            }
            return value;
        }

        @Override
        public void dataReceived(com.zendeno.core.comm.event.DataEvent dataEvent) {
            try {
                LongResponse response = (LongResponse) dataEvent.getResponse();
                // A failed cast leaves the previous value, 0 for a new handler.
                value = response.getValue();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                synchronized (this) {
                    notifyAll();
                }
            }
        }

    }

    /**
     * Shows the progress of the remote agent deployment.
     *
     */
    class ProgressReporter implements RemoteAgentDeployer.ProgressListener {
        /**
         * Feeds deployment progress into the ProgressRunner window: the stage name with an
         * ellipsis and the percentage current * 100 / total, so 512 of 2048 gives 25; a negative
         * total passes -1.
         */
        @Override
        public void onProgress(RemoteAgentDeployer.DeployStage phase, long current,
                long total) {
            final com.ejt.framework.gui.ApplicationFrame window = getFrame()
                    .getWindow();
            ProgressRunner.setProgressText(phase.toString() + " ...", window);
            ProgressRunner.setProgressValue(
                    total < 0 ? -1 : (int) (current * 100 / total),
                    window);
        }
    }

    class LaunchHandler implements com.zendeno.core.comm.event.LoadInfoHandler {

        /**
         * Used for launch sessions: the load info is handed to the frame on the event thread and
         * waited for, and the returned settings come from the session and the frame's startup
         * options.
         */
        @Override
        public SessionSettings handleLoadInfo(final LoadInfo li) {
            try {
                EventQueue.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        frame.setLoadInfo(li);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return frame.getSession().createSettings(frame.getStartupOptions());
        }

    }

    private class LoadInfoAttachHandler implements com.zendeno.core.comm.event.LoadInfoHandler {

        /**
         * Written on the event thread inside invokeAndWait and read after it returns on the
         * calling thread.
         */
        private boolean cancelled;

        @Override
        public SessionSettings handleLoadInfo(final LoadInfo li) {
            // The load info is kept for getLoadInfo, and the session takes the program's name
            // unless the load info keeps the session name.
            loadInfo = li;
            Session session = frame.getSession();
            if (!li.keepsSessionName()) {
                session.setName(li.getName());
            }
            try {
                EventQueue.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is hidden so the confirmation can show; a missing
                        // session counts as cancelled.
                        hideProgressDialog();
                        if (frame.getSession() == null) {
                            cancelled = true;
                        } else {
                            frame.setLoadInfo(li);
                            // A refused confirmation marks both the attach and this handler as
                            // cancelled; with an IdeCommunicator and a profiling command, a
                            // refusal sends cancelled followed by a KILL command, and a
                            // confirmation sends connected.
                            attachFailed = cancelled = !frame.confirmLoadInfo(li);
                            IdeCommunicator communicator = frame.getIdeCommunicator();
                            AbstractProfilingCommand command = frame.getProfilingCommand();
                            if (cancelled) {
                                if (communicator != null && command != null) {
                                    communicator.sendCancelled(command);
                                    connection
                                            .sendCommand(com.zendeno.core.comm.CommandType.KILL);
                                }
                            } else if (communicator != null
                                    && command != null) {
                                communicator.sendConnected(command);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Any failure of the event-thread step counts as cancelled.
                cancelled = true;
                e.printStackTrace();
            }
            // On cancel the SSH tunnel closes and null is returned instead of settings; otherwise
            // the progress dialog is shown again for the rest of the connect.
            if (cancelled) {
                if (sshTunnel != null) {
                    sshTunnel.close();
                }
                return null;
            } else if (!FrontendApplication.getInstance().isHeadless()) {
                // headless mode has no progress dialog
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setVisible(true);
                    }
                });
            }
            return session.createSettings(frame.getStartupOptions());
        }

    }

    private static class DataListenerEntry implements Comparable {

        /**
         * Pairs a data listener with its priority; equality and hash depend on the listener alone,
         * so a listener appears at most once per response class and is removed whatever its
         * priority.
         */
        private com.zendeno.core.comm.event.DataListener listener;
        private int priority;

        private DataListenerEntry(com.zendeno.core.comm.event.DataListener listener, int priority) {
            this.listener = listener;
            this.priority = priority;
        }

        public com.zendeno.core.comm.event.DataListener getListener() {
            return listener;
        }

        public int getPriority() {
            return priority;
        }

        public int comparePriority(DataListenerEntry another) {
            // Ascending order, so -1 sorts before 0.
            return priority - another.priority;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other)
                return true;
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            return listener == ((DataListenerEntry) other).listener;
        }

        @Override
        public int hashCode() {
            return listener.hashCode();
        }

        @Override
        public int compareTo(Object another) {
            return comparePriority((DataListenerEntry) another);
        }
    }
}

/*
 * Shows a CPU call graph in a card layout with a record-notice card, a wait card and a graph card,
 * and hosts the backtrace and cumulated-outgoing analyses opened from that graph. A graph is made
 * through the wizard in performCreate, through startCalculation, or handed in by setGraph. The
 * wizard and startCalculation both use calculateGraph, which asks the CPU manager for a call tree,
 * turns the reply into a CallGraphView in buildGraph and publishes its configuration to the
 * controller. Results come back through a GraphResultCallback to showGraphResult or to the wizard.
 * refreshGraph then shows the wait card and hands the drawing to a CallGraphRefreshThread. The
 * settings of the last request are kept in fields so that showGraphResult can redraw with them.
 */
package com.zendeno.frontend.callgraph;

import com.ejt.framework.filter.FilterDefinition;
import com.ejt.framework.gui.commands.MenuBuilder;
import com.ejt.framework.gui.commands.ToolBarBuilder;
import com.zendeno.config.ViewEvent;
import com.zendeno.config.views.GraphOptions;
import com.zendeno.config.views.options.SortOrder;
import com.zendeno.config.views.options.ViewFilter;
import com.zendeno.core.analysis.filter.PathFilter;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree.CallTreeRoot;
import com.zendeno.core.calltree2.ClassFilter;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.core.comm.CommandStreamException;
import com.zendeno.core.comm.Connection;
import com.zendeno.core.comm.event.UpdateEvent;
import com.zendeno.core.commands.callback.TreeUpdateCallback;
import com.zendeno.core.comm.data.CpuTreeUpdateData;
import com.zendeno.core.commands.data.ThreadState;
import com.zendeno.core.analysis.filter.CoreThreadStatus;
import com.zendeno.core.command.tree.CpuTreeRequest;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.core.commands.request.InstrumentationMode;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.MessageDialogs;
import com.zendeno.frontend.data.sources.DataSource;
import com.zendeno.frontend.data.sources.DefaultDataSource;
import com.zendeno.frontend.descriptor.kryo.convert.Descriptors;
import com.zendeno.frontend.ui.common.FilterSettings;
import com.zendeno.frontend.ui.common.TreeModel;
import com.zendeno.frontend.ui.common.ViewParent;
import com.zendeno.frontend.ui.common.selection.Selection;
import com.zendeno.frontend.ui.common.selection.SelectionConverter;
import com.zendeno.frontend.ui.common.views.ContentPanel;
import com.zendeno.frontend.ui.common.views.FrontendView;
import com.zendeno.frontend.ui.common.views.MessagePanel;
import com.zendeno.frontend.ui.common.views.WaitPanel;
import com.zendeno.frontend.view.CallGraphHost;
import com.zendeno.frontend.views.CpuSession;
import com.zendeno.frontend.views.HotSpotState;
import com.zendeno.frontend.views.ViewHost;
import com.zendeno.frontend.views.cpu.CallGraphContext;
import com.zendeno.frontend.views.cpu.graph.actions.RecordButton;
import com.zendeno.frontend.views.cpu.graph.actions.StopButton;
import com.zendeno.frontend.views.shared.analysis.AnalysisHost;
import com.zendeno.frontend.views.shared.analysis.model.AnalysisModel;
import com.zendeno.frontend.analysisview.AnalysisView;
import com.zendeno.frontend.analysisview.AnalysisViewContext;
import com.zendeno.frontend.views.shared.analysis.model.BacktracesAnalysis;
import com.zendeno.frontend.analysisview.CalculateOutgoingCallsAction;
import com.zendeno.frontend.analysisview.ViewOptions;
import com.zendeno.frontend.views.shared.hotspots.AnalysisNode;
import com.zendeno.frontend.views.shared.hotspots.HotSpotHost;
import com.zendeno.frontend.hotspot.RemoveConfig;
import com.zendeno.frontend.hotspot.HotSpotEditor;
import com.zendeno.frontend.views.shared.hotspots.parts.HotSpotModel;
import com.zendeno.frontend.views.shared.hotspots.parts.HotSpotOptions;
import com.zendeno.frontend.views.shared.hotspots.parts.HotSpotTree;
import com.zendeno.frontend.views.shared.nodes.CallNodeWrapper;
import com.zendeno.integrations.commands.AnalysisType;
import com.zendeno.integrations.commands.DataRequestCommand;
import com.zendeno.integrations.commands.GraphConfiguration;
import com.zendeno.integrations.commands.ShowAnalysisCommand;
import com.zendeno.integrations.data.MethodNode;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

public class CallGraphView2 extends FrontendView<FrontendController>
        implements HotSpotHost, AnalysisHost, ViewHost, HotSpotState, CallGraphHost, CallGraphHost.CallGraph {
    private static final String HELP_ID = "zendeno.views.cpu.graph";
    /**
     * Card names given to addCard and showCard; the graph card is also named by the literal
     * "graph" in viewActivated and in CallGraphRefreshThread, so a rename has to reach those too.
     */
    private static final String RECORD_NOTICE_CARD = "recordNotice";
    private static final String WAIT_CARD = "wait";
    private static final String GRAPH_CARD = "graph";
    /**
     * Package-visible, like graphPanel and graphResult, because CallGraphRefreshThread reads them
     * and re-enables the buttons.
     */
    RecordButton recordButton;
    StopButton stopButton;
    private MessagePanel recordNotice;
    private WaitPanel waitPanel;
    GraphPanel graphPanel;
    private CallGraphWizard wizard;
    private AddNodesDialog addNodesDialog;
    /**
     * Last calculated graph, or null until the first one; getCallGraph reports no graph while it
     * is null, and getRemoveConfig and buildAnalysis need it set.
     */
    CallGraphView graphResult;
    /**
     * Window title captured by refreshGraph and handed to every CallGraphAnalysis built
     * afterwards.
     */
    private String graphTitle;
    /**
     * Method id chosen in startCalculation; showGraphResult looks it up in the new graph's node
     * map to pick the first node to add.
     */
    private Long selectedMethodId;
    /**
     * Settings of the last request, kept so showGraphResult can redraw with them; setGraph
     * replaces them with defaults.
     */
    private Object threadFilter;
    private CoreThreadStatus threadStatus;
    private GroupingMode graphType;
    private DefaultDataSource dataSource;
    private List<FrameKey> nodeList;
    private RemoveConfig cpuConfig;
    private String filterText;
    /**
     * Created in createActions with this view as host; collectAnalysisModels exposes
     * backtracesModel and cumulatedModel, and showAnalysis picks between them.
     */
    private BacktracesAnalysis backtracesModel;
    private CalculateOutgoingCallsAction cumulatedModel;
    private AnalysisModel analysisModel;

    public CallGraphView2(CpuSession cpuSession) {
        super(cpuSession);
        this.setTitle("Call Graph");
    }

    public CpuSession getSession() {
        return (CpuSession)super.getViewParent();
    }

    @Override
    public String getHelpId() {
        return "zendeno.views.cpu.graph";
    }

    /**
     * The toggle state lives in the GraphOptions of the profiling settings, not in the view;
     * configurationChanged copies it onto the panel's toggle button.
     */
    public void setToggleSelected(boolean visible) {
        this.getGraphOptions().setToggleSelected(visible);
    }

    public boolean isToggleSelected() {
        return this.getGraphOptions().isToggleSelected();
    }

    public RecordButton getRecordButton() {
        return this.recordButton;
    }

    public StopButton getStopButton() {
        return this.stopButton;
    }

    @Override
    public void viewActivated() {
        super.viewActivated();
        // Unless the graph card is showing, the data source is cleared on activation;
        // activateGraph is where it is set again.
        if (!this.getCurrentCard().equals("graph")) {
            this.setDataSource((DataSource)null);
        }
    }

    @Override
    public boolean isAffectedBy(String key) {
        return key.equals("threads") && this.isShowing();
    }

    /**
     * Entry point for a graph calculated elsewhere: it uses method grouping, no thread selection
     * and the command's thread status through Descriptors, and clears removed frames, removal
     * settings and filter text. selectedMethodId keeps its earlier value, so a method chosen by an
     * earlier startCalculation may still be preselected.
     */
    public void setGraph(final CallGraphView graphView, DataRequestCommand.CpuGraphRequestCommand cmd) {
        this.graphType = GroupingMode.METHOD;
        this.threadFilter = Selection.NONE;
        this.threadStatus = Descriptors.getCoreStatusOrAll(cmd.getThreadStatus());
        this.nodeList = null;
        this.cpuConfig = null;
        this.filterText = null;
        this.showGraphResult(graphView);
    }

    private void showGraphResult(final CallGraphView graphView) {
        SwingUtilities.invokeLater(new Runnable(){

            @Override
            public void run() {
                // Posted to the event thread so graphResult is swapped and the dialog shown there,
                // whichever thread delivered the result.
                CallGraphView2.this.graphResult = graphView;
                List target = Collections.emptyList();
                // With a preselected method, target becomes that single node when the graph has
                // it; otherwise target stays empty and, if the method is a bridge removed by
                // compact filtering, the user is told why it is missing. With no preselected
                // method nothing is added.
                if (CallGraphView2.this.selectedMethodId != null) {
                    MethodNode method = (MethodNode)CallGraphView2.this.graphResult.getNodeMap().get(CallGraphView2.this.selectedMethodId);
                    if (method != null) {
                        target = Collections.singletonList(method);
                    } else {
                        target = Collections.emptyList();
                        MethodInfo methodInfo = CallGraphView2.this.getController().getViewHost().getMethodInfos().get(CallGraphView2.this.selectedMethodId);
                        if (methodInfo != null && methodInfo.getMethodData().isFilteredBridge()) {
                            MessageDialogs.showMessage(CallGraphView2.this.getController().getWindow(), "Selected method filtered in graph", "The selected method is a bridge method from a compact filtered interface. These bridges are removed from the graph data.", 1);
                        }
                    }
                }
                CallGraphView2.this.beginUpdate();
                CallGraphView2.this.refreshGraph(target, CallGraphView2.this.graphType, CallGraphView2.this.threadFilter, CallGraphView2.this.threadStatus, CallGraphView2.this.nodeList, CallGraphView2.this.cpuConfig, CallGraphView2.this.filterText);
            }
        });
    }

    @Override
    public synchronized void configurationChanged(ViewEvent e) {
        super.configurationChanged(e);
        GraphOptions graphOptions = this.getGraphOptions();
        if (graphOptions != null && e.getKey().equals(graphOptions.getKey())) {
            if (this.getController().getCpuManager().hasData()) {
                this.applyGraphOptions(true);
            }
            this.graphPanel.getOptionActions().getToggleButton().setSelected(graphOptions.isToggleSelected());
        }
    }

    @Override
    public void clearData() {
        // Clears the analyses and the drawn graph and disables stop; graphResult still holds the
        // old graph.
        super.clearData();
        this.analysisModel.reset();
        this.resetGraph();
        this.stopButton.setEnabled(false);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        this.analysisModel.setEnabled(false);
    }

    @Override
    public void release() {
        this.analysisModel.reset();
        super.release();
    }

    public void resetGraph() {
        this.graphPanel.clear();
    }

    @Override
    public void recordingStateChanged() {
        super.recordingStateChanged();
        FrontendController controller = this.getController();
        // With a snapshot or an active CPU recording the view switches to the enabled state and
        // record is enabled; otherwise setState gets the record notice card name and record is
        // disabled.
        if (controller.getProfilingSettings().isSnapshot() || controller.getCpuManager().isRecording()) {
            this.setState("enabled");
            this.recordButton.setEnabled(true);
        } else {
            this.setState(RECORD_NOTICE_CARD);
            this.recordButton.setEnabled(false);
        }
    }

    @Override
    public void disconnected() {
        super.disconnected();
        this.recordButton.setEnabled(false);
        // An open wizard is cancelled, which sets its cancelled flag so performCreate will not
        // build from it.
        if (this.wizard != null && this.wizard.isVisible()) {
            this.wizard.cancel();
        }
    }

    @Override
    public DataSource getDataSource() {
        // Created lazily, and only while connected; before a connection it returns null, and once
        // made it is kept.
        if (this.dataSource == null && this.isConnected()) {
            this.dataSource = new DefaultDataSource(this.getController());
        }
        return this.dataSource;
    }

    /**
     * Reuses one wizard for every call. Its results are read as soon as showFor returns, and the
     * graph result, selected nodes and option panel settings go straight to refreshGraph without
     * storing the settings in the fields showGraphResult uses. Always returns true, even when the
     * wizard was cancelled.
     */
    @Override
    public boolean performCreate() {
        if (this.wizard == null) {
            this.wizard = new CallGraphWizard(this);
        }
        this.wizard.showFor(this.getOwnerWindow());
        if (!this.wizard.isCancelled()) {
            this.analysisModel.reset();
            this.graphResult = this.wizard.getGraphResult();
            List<MethodNode<MethodInfo>> methodList = this.wizard.getMethodPanel().getSelectedNodes();
            OptionsPanel showingPanel = this.wizard.getOptionsPanel();
            this.refreshGraph(methodList, showingPanel.getGroupingMode(), showingPanel.getThreadFilter(), showingPanel.getThreadStatus(), showingPanel.getRemovedFrames(), showingPanel.getRemoveConfig(), showingPanel.getFilterText());
        }
        return true;
    }

    /**
     * Remembers the visible card so a failed send can restore it. The settings are stored in
     * fields before the request goes out because the callback's showGraphResult reads them;
     * cpuConfig must not be null, and a null class filter becomes an empty filter text.
     */
    public void startCalculation(Long selectedID, Object threadFilter, Set<Long> rootIDs, GroupingMode graphType, CoreThreadStatus threadStatus, List<FrameKey> nodeList, RemoveConfig cpuConfig, ClassFilter cpuClassFilter) {
        String shownCard = this.getCurrentCard();
        this.showWaiting();
        this.getSession().prepareRequest();
        CpuTreeRequest request = new CpuTreeRequest(rootIDs, graphType, threadStatus, nodeList);
        request.setRemovalSettings(cpuConfig.getRemovalSettings());
        request.setClassFilter(cpuClassFilter);
        this.selectedMethodId = selectedID;
        this.threadFilter = threadFilter;
        this.threadStatus = threadStatus;
        this.graphType = graphType;
        this.nodeList = nodeList;
        this.cpuConfig = cpuConfig;
        this.filterText = cpuClassFilter == null ? "" : cpuClassFilter.getText();
        try {
            this.calculateGraph(request, threadFilter, rootIDs, cpuConfig, new GraphResultCallback(){

                @Override
                public void onResult(CallGraphView result) {
                    CallGraphView2.this.showGraphResult(result);
                }
            });
        }
        catch (CommandStreamException commandStreamException) {
            // On a send failure the previous card returns, record is re-enabled and stop only if
            // the graph card had been showing; the error text goes into a message dialog, as
            // "null" when the exception has no message.
            this.showCard(shownCard);
            this.recordButton.setEnabled(true);
            this.stopButton.setEnabled(GRAPH_CARD.equals(shownCard));
            MessageDialogs.showMessage(this.getController().getWindow(), "Call graph could not be calculated", String.valueOf(commandStreamException.getMessage()), 0);
        }
    }

    public void calculateGraph(final CpuTreeRequest request, final Object threadFilter, final Set<Long> rootIDs, final RemoveConfig cpuConfig, final GraphResultCallback callback) throws CommandStreamException {
        // Only CpuTreeUpdateData responses are handled; any other update is ignored and the
        // callback is not called for it. The event source must be the Connection, whose class
        // descriptors are merged before buildGraph reads the method infos.
        this.getController().getCpuManager().requestTree(request, new TreeUpdateCallback(){

            @Override
            public void dataReceived(UpdateEvent event) {
                if (event.getResponse() instanceof CpuTreeUpdateData) {
                    CpuTreeUpdateData treeData = (CpuTreeUpdateData)event.getResponse();
                    CallTreeRoot root = treeData.getCallStackTree();
                    // the connection names the tree's methods; the graph looks them up in the view host
                    CallGraphView2.this.getController().getViewHost().getMethodInfos().putAll(((Connection)event.getSource()).classInfos().descriptors());
                    CallGraphView graphView = CallGraphView2.this.buildGraph(root, threadFilter, rootIDs, cpuConfig, request);
                    callback.onResult(graphView);
                }
            }
        });
    }

    /** The view opens the analyses that the IDE asks for once a graph is calculated. */
    @Override
    public CallGraph getCallGraph() {
        return this.graphResult == null ? null : this;
    }

    @Override
    public void showAnalysis(ShowAnalysisCommand command) {
        // METHOD selects the method in the drawn graph; any other type opens a new analysis for
        // that method in the backtraces or cumulated outgoing model.
        this.bringToFront();
        AnalysisType type = command.getAnalysisType();
        if (type == AnalysisType.METHOD) {
            this.graphPanel.selectMethod(command.getMethodDescriptor().getId());
        } else {
            AnalysisView model = this.getAnalysisModel(type);
            AnalysisNode methodNode = this.makeMethodDescriptor(command.getMethodDescriptor().getId());
            model.open(this.buildAnalysis(methodNode, model.getViewOptions()), false);
        }
    }

    private AnalysisView getAnalysisModel(AnalysisType type) {
        // Only the two analysis types with models are mapped; any other type, METHOD included,
        // throws with the type name, which showAnalysis avoids by handling METHOD itself.
        switch (type) {
            case BACKTRACES: {
                return this.backtracesModel;
            }
            case CUMULATED_OUTGOING: {
                return this.cumulatedModel;
            }
        }
        throw new IllegalArgumentException(type.name());
    }

    private CallGraphView buildGraph(CallNode root, Object threadFilter, Set<Long> rootIDs, RemoveConfig cpuConfig, CpuTreeRequest request) {
        // Builds the graph from the tree with thread status filtering on unless all states were
        // requested, then publishes a description of the request to the controller.
        Map methodDescriptors = this.getController().getViewHost().getMethodInfos();
        boolean dynamicInstrumentation = this.getController().getCpuManager().getInstrumentationMode() == InstrumentationMode.DYNAMIC_INSTRUMENTATION;
        CallGraphView graphResult = CallGraphBuilder.build(!request.getThreadStatus().isAllStates(), false, methodDescriptors, dynamicInstrumentation, rootIDs, cpuConfig, request, root);
        ClassFilter fe = request.getClassFilter();
        // Root ids become frame keys with a zero second part, e.g. roots 7 and 9 give (7,0) and
        // (9,0), and removed frames become a path filter of their ids with no second list.
        GraphConfiguration.CpuConfiguration config = new GraphConfiguration.CpuConfiguration(dynamicInstrumentation, Descriptors.toThreadStatus(request.getThreadStatus()), SelectionConverter.toThreadSelection(threadFilter), Descriptors.toMethodDescriptors(toFrameKeys(request.getRootIds()), methodDescriptors), fe == null ? "" : fe.getText(), Descriptors.toRemovalEntries(toPathFilter(request.getRemovedFrames()), methodDescriptors));
        // Only a method-grouped graph is passed along with the configuration; other groupings
        // publish null.
        CallGraphView viewForOptions = request.getGroupingMode() == GroupingMode.METHOD ? graphResult : null;
        this.getController().publishGraph(config, viewForOptions);
        return graphResult;
    }

    /**
     * Both buttons stay disabled until the refresh thread enables them again on the event thread,
     * or a request that cannot be sent restores them.
     */
    private void showWaiting() {
        this.showCard(WAIT_CARD);
        this.recordButton.setEnabled(false);
        this.stopButton.setEnabled(false);
    }

    public void showAddNodesDialog() {
        // Created once and reused; its thread status provider reads the graph panel's context on
        // each call, so it follows the currently drawn graph.
        if (this.addNodesDialog == null) {
            this.addNodesDialog = new AddNodesDialog(this.getController(), "Add Nodes To Graph", new ThreadSource.ThreadStatusProvider(){

                @Override
                public CoreThreadStatus getThreadStatus() {
                    return CallGraphView2.this.graphPanel.getContext().getThreadStatus();
                }
            });
        }
        // The dialog gets the current graph and selected nodes; chosen nodes are added only when
        // it is not cancelled.
        this.addNodesDialog.setGraph(this.graphResult, this.graphPanel.getSelectedNodes());
        this.addNodesDialog.showDialog(true);
        if (!this.addNodesDialog.isCancelled()) {
            List<MethodNode<MethodInfo>> nodes = this.addNodesDialog.getSelectedNodes();
            this.addSelectedNodes(nodes);
        }
    }

    @Override
    protected ContentPanel createEmptyContent() {
        // Embeds the record button, so createActions has to have run before this is called.
        return new MessagePanel<CallGraphView2>(this, this.recordButton, "No graph has been calculated. Press", "to prepare a new call graph");
    }

    @Override
    protected void createActions() {
        super.createActions();
        // Creates both buttons and both analysis models with this view as host; createEmptyContent
        // depends on recordButton existing.
        this.recordButton = new RecordButton(this);
        this.stopButton = new StopButton(this);
        this.backtracesModel = new BacktracesAnalysis();
        this.backtracesModel.setHost(this);
        this.cumulatedModel = new CalculateOutgoingCallsAction();
        this.cumulatedModel.setHost(this);
        this.analysisModel = new AnalysisModel(this);
    }

    @Override
    protected void fillToolBar(ToolBarBuilder toolBar) {
        super.fillToolBar(toolBar);
        toolBar.addItem(this.getSession().getRecordAction(), ToolBarBuilder.RECORDING_GROUP);
        toolBar.addSeparator(ToolBarBuilder.RECORDING_GROUP);
        toolBar.addItem(this.recordButton, ToolBarBuilder.VIEW_GROUP);
        toolBar.addItem(this.stopButton, ToolBarBuilder.VIEW_GROUP);
        toolBar.addSeparator(ToolBarBuilder.VIEW_GROUP);
    }

    @Override
    protected void fillMenu(MenuBuilder menu) {
        super.fillMenu(menu);
        menu.addItem(this.getSession().getRecordAction(), MenuBuilder.RECORDING_GROUP);
        menu.addSeparator(MenuBuilder.RECORDING_GROUP);
        menu.addItem(this.recordButton, MenuBuilder.VIEW_GROUP);
        menu.addItem(this.stopButton, MenuBuilder.VIEW_GROUP);
    }

    @Override
    public void setActionsEnabled(boolean affectRunningCommands) {
        super.setActionsEnabled(affectRunningCommands);
        // Record is enabled only when running commands are affected and the CPU manager has data.
        this.recordButton.setEnabled(affectRunningCommands && this.getController().getCpuManager().hasData());
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // A "record" change to true switches the view to the enabled state; every other change,
        // including record turning false, goes to the superclass. The new value must be a Boolean
        // for "record" events.
        if (e.getPropertyName().equals("record") && ((Boolean)e.getNewValue()).booleanValue()) {
            this.setState("enabled");
        } else {
            super.propertyChange(e);
        }
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        this.recordNotice = new MessagePanel<CallGraphView2>(this, this.getSession().getRecordAction(), "Press", "to record CPU data");
        this.waitPanel = new WaitPanel<CallGraphView2>(this, "Preparing call graph ...");
        this.graphPanel = new GraphPanel(this);
    }

    @Override
    protected void addComponents() {
        super.addComponents();
        // Cards are registered under the same names that showCard and setState use.
        this.addCard((JComponent)this.recordNotice, RECORD_NOTICE_CARD);
        this.addCard(this.waitPanel, WAIT_CARD);
        this.addCard(this.graphPanel, GRAPH_CARD);
        this.showInitialCard();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // The record action's property changes feed propertyChange above.
        this.getSession().getRecordAction().addPropertyChangeListener(this);
    }

    // Rebuilds the graph on a background thread and switches to the graph card when done.
    private void refreshGraph(List<MethodNode<MethodInfo>> newNodes, GroupingMode graphType, Object threadFilter, CoreThreadStatus threadStatus, List<FrameKey> nodeList, RemoveConfig cpuConfig, String cpuFilter) {
        // The window title at this moment becomes the title of later analyses.
        this.graphTitle = this.getController().getWindow().getTitle();
        this.showWaiting();
        // A new thread is started for every refresh; the buttons come back only when it posts its
        // event-thread step.
        new CallGraphRefreshThread(this, graphType, threadFilter, threadStatus, nodeList, cpuConfig, cpuFilter, newNodes).start();
    }

    void addSelectedNodes(List<MethodNode<MethodInfo>> newNodes) {
        // Turns each node into its MethodInfo id before handing the list to the panel, e.g. nodes
        // for methods 12 and 40 give [12, 40] in the same order.
        List list = new ArrayList<>();
        for (MethodNode node2 : newNodes) {
            list.add(((MethodInfo)node2.getMethod()).getId());
        }
        this.graphPanel.addMethods(list);
    }

    final void applyGraphOptions(boolean showMessage) {
        // Maps the options onto panel settings: unmeasured nodes only for the ALL filter,
        // cumulated order, a threshold that is 0.0 when disabled (an enabled 2.5 stays 2.5),
        // method arguments and compact filtered frames. The panel is updated only if any of these
        // differs from it, and flagged for relayout only when showMessage is true.
        GraphOptions options = this.getGraphOptions();
        boolean showUnmeasuredNodes = options.getViewFilter() == ViewFilter.ALL;
        boolean showCumulatedNodes = options.getSortOrder() == SortOrder.CUMULATED;
        float removeOutgoingCallThreshold = options.isThresholdEnabled() ? options.getThreshold() : 0.0f;
        boolean useMethodArguments = options.isUseMethodArguments();
        boolean showCompactFilteredFrames = options.isShowCompactFilteredFrames();
        boolean optionsChanged = showUnmeasuredNodes != this.graphPanel.isShowingUnmeasured() || showCumulatedNodes != this.graphPanel.isShowingCumulated() || removeOutgoingCallThreshold != this.graphPanel.getThreshold() || useMethodArguments != this.graphPanel.isUsingMethodArguments() || showCompactFilteredFrames != this.graphPanel.isShowingCompactFilteredFrames();
        if (optionsChanged) {
            this.graphPanel.setShowingUnmeasured(showUnmeasuredNodes);
            this.graphPanel.setShowingCumulated(showCumulatedNodes);
            this.graphPanel.setThreshold(removeOutgoingCallThreshold);
            this.graphPanel.setUsingMethodArguments(useMethodArguments);
            this.graphPanel.setShowingCompactFilteredFrames(showCompactFilteredFrames);
            if (showMessage) {
                this.graphPanel.setRelayoutNeeded(true);
            }
        }
    }

    private GraphOptions getGraphOptions() {
        return this.getController().getProfilingSettings().getGraphOptions();
    }

    public void activateGraph() {
        // Restores the data source, creating it if connected, and makes the graph panel's
        // component active.
        this.setDataSource(this.getDataSource());
        this.setActiveComponent(this.graphPanel.getActiveComponent());
    }

    @Override
    public boolean isThreadEntryEnabled(ThreadState.Entry selectedEntry) {
        // Aggregate thread entries are disabled; every other entry is enabled.
        return !selectedEntry.isAggregate();
    }

    /**
     * The call graph has no hot spot tree, editor, options, model, frame keys or tree model; these
     * getters return null and refreshHotSpots does nothing.
     */
    @Override
    public HotSpotTree getHotSpotTree() {
        return null;
    }

    @Override
    public HotSpotEditor getHotSpotEditor() {
        return null;
    }

    @Override
    public HotSpotOptions getHotSpotOptions() {
        return null;
    }

    @Override
    public void refreshHotSpots() {
    }

    @Override
    public HotSpotModel getHotSpotModel() {
        return null;
    }

    @Override
    public boolean isCallGraph() {
        return true;
    }

    @Override
    public List<FrameKey> getFrameKeys() {
        return null;
    }

    @Override
    public TreeModel<?> getTreeModel() {
        return null;
    }

    @Override
    public RemoveConfig getRemoveConfig() {
        // Requires a calculated graph, since graphResult is null before the first one.
        return this.graphResult.getRemoveConfig();
    }

    @Override
    public AnalysisViewContext createAnalysis(DefaultMutableTreeNode selectedMarker, List<FrameKey> frameKeys, ViewOptions options) {
        // The marker and frame keys are ignored: the analysis is built for the method selected in
        // the graph panel, after which analysis mode is turned off.
        AnalysisViewContext context = this.buildAnalysis(this.makeMethodDescriptor(this.graphPanel.getSelectedMethod().getId().longValue()), options);
        this.graphPanel.setAnalysisMode(false);
        return context;
    }

    private AnalysisViewContext buildAnalysis(AnalysisNode mvcDescriptor, ViewOptions options) {
        // The class filter comes from the graph's request, or ClassFilter.EMPTY when it had none;
        // its definition is reused as the type filter only when it is a FilterSettings, otherwise
        // a new FilterSettings is used. Thread selection, status and mode come from the panel's
        // context.
        CallGraphContext context = this.graphPanel.getContext();
        ClassFilter cpuJFEClassFilter = this.getCallGraphConfig((CpuTreeRequest)this.graphResult.getParameters());
        return new CallGraphAnalysis(mvcDescriptor, options, Collections.emptyList(), context.getThreadSelection(), this.graphResult.getNodeIds(), context.getThreadStatus(), context.getThreadSelectionMode(), this, this.getSession().getViewContext(), this, cpuJFEClassFilter, cpuJFEClassFilter.getText(), this.getTypeFilter(cpuJFEClassFilter), this.graphResult.getNodeMap(), this.graphTitle);
    }

    private static List<FrameKey> toFrameKeys(Set<Long> ids) {
        // A null set gives an empty list.
        List<FrameKey> keys = new ArrayList<>();
        for (Long id : ids == null ? Collections.<Long>emptySet() : ids) {
            keys.add(new FrameKey(id, (short)0));
        }
        return keys;
    }

    private static PathFilter toPathFilter(List<FrameKey> frames) {
        // A null list gives a filter with no ids; the second list is always empty.
        List<Long> ids = new ArrayList<>();
        for (FrameKey frame : frames == null ? Collections.<FrameKey>emptyList() : frames) {
            ids.add(frame.getId());
        }
        return new PathFilter(ids, Collections.emptyList());
    }

    private ClassFilter getCallGraphConfig(CpuTreeRequest request) {
        ClassFilter config = request.getClassFilter();
        return config != null ? config : ClassFilter.EMPTY;
    }

    private FilterSettings getTypeFilter(ClassFilter classFilter) {
        FilterDefinition filter = classFilter.getFilter();
        return filter instanceof FilterSettings ? (FilterSettings)filter : new FilterSettings();
    }

    private AnalysisNode makeMethodDescriptor(long methodID) {
        // The node gets a zero second part and the wrapper a null second argument.
        CallNode callNode = new CallNode(methodID, (short)0);
        return new CallNodeWrapper(callNode, null);
    }

    @Override
    public void collectAnalysisModels(List<AnalysisView> collector) {
        // Backtraces first, then cumulated outgoing.
        collector.add(this.backtracesModel);
        collector.add(this.cumulatedModel);
    }

    @Override
    public AnalysisModel getAnalysisModelRef() {
        return this.analysisModel;
    }

    @Override
    public ViewParent getViewParent() {
        // getSession reads super.getViewParent, so this override returns the session without
        // recursing.
        return this.getSession();
    }

    /**
     * Receives a finished graph from calculateGraph; startCalculation forwards it to
     * showGraphResult and the wizard to graphCalculated.
     */
    public static interface GraphResultCallback {
        public void onResult(CallGraphView graph);
    }
}

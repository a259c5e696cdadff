package com.zendeno.frontend.view;

import com.zendeno.core.comm.request.InvocationTreeParams;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.callgraph.CallGraphView2;
import com.zendeno.frontend.views.cpu.CpuViewPanel;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * The CPU views: whether CPU data is recorded, and the call tree the agent sampled.
 */
public class CpuView extends AbstractView implements TriggerListener {
    private final JLabel label = new JLabel("No CPU data recorded", JLabel.CENTER);
    private boolean reopenRequested;
    private final GraphPanel graphPanel = new GraphPanel();
    private final CpuViewPanel panel;

    public CpuView(FrontendController frame) {
        super(frame);
        panel = new CpuViewPanel(frame);
        add(label, BorderLayout.NORTH);
        add(panel, BorderLayout.CENTER);
        frame.getSessionController().addListener(this);
    }

    /** The session's timer refreshes the call tree by the "cpu" trigger. */
    @Override
    public boolean acceptsTrigger(String triggerName) {
        return triggerName.equals("cpu");
    }

    /**
     * Shows the call tree that the session holds now.
     */
    @Override
    public void refresh() {
        panel.refresh();
    }

    @Override
    public String getTitle() {
        return "CPU";
    }

    @Override
    public CpuViewPanel getPanel() {
        return panel;
    }

    public GraphPanel getGraphPanel() {
        return graphPanel;
    }

    /**
     * Shows the call graphs that the IDE asks for in the window's call graph view.
     */
    public class GraphPanel {
        public void showGraph(com.zendeno.frontend.callgraph.CallGraphView graph,
                com.zendeno.integrations.commands.DataRequestCommand.CpuGraphRequestCommand command) {
            frame.getViewManager().getView(CallGraphView2.class).setGraph(graph, command);
            frame.getViewManager().select(CallGraphView2.class);
        }
    }

    /**
     * @return whether the snapshot is to be opened again after the session ends
     */
    public boolean isReopenRequested() {
        return reopenRequested;
    }

    /**
     * @param keepTrees whether the call trees stay
     * @param keepHotSpots whether the hot spots stay
     */
    public void clearData(boolean keepTrees, boolean keepHotSpots) {
        label.setText(frame.getSessionController().isRecordingActive() ? "Recording CPU data"
                : "No CPU data recorded");
    }

    /**
     * Asks the agent for the call tree while CPU data is recorded.
     *
     * @param force whether to ask even if the view is not shown
     * @param keepExpansion whether the expanded nodes stay expanded
     */
    public void refresh(boolean force, boolean keepExpansion) {
        SessionController session = frame.getSessionController();
        if (session.isConnected() && session.isRecordingActive() && (force || isShowing())) {
            session.requestInvocationTreeUpdate(new InvocationTreeParams());
            frame.getCallTreeSource().refresh();
        }
    }

    @Override
    public void clear() {
        clearData(false, false);
    }

    /**
     * Switches CPU recording as the IDE asks.
     */
    public void setRecording(com.zendeno.integrations.commands.SetRecordingCommand command) {
        frame.getSessionController().setRecordCpu(command.isRecording());
    }

    /**
     * Switches the recording of a probe as the IDE asks.
     */
    public void setProbeRecording(com.zendeno.integrations.commands.SetProbeRecordingCommand command) {
        frame.getSessionController().setRecordProbeData(
                new com.zendeno.core.comm.request.ProbeRecordingParams(command.getProbeName(), command.isRecording()));
    }
}

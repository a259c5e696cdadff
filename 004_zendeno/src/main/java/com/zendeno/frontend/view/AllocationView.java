package com.zendeno.frontend.view;

import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.views.cpu.CpuViewPanel;

import java.awt.BorderLayout;
import java.awt.EventQueue;

import javax.swing.JLabel;

/**
 * The recorded allocations; it asks the agent for them while allocations are recorded.
 */
public class AllocationView extends AbstractView implements TriggerListener {
    private final JLabel label = new JLabel("No allocations recorded", JLabel.CENTER);
    private final CpuViewPanel panel;

    public AllocationView(FrontendController frame) {
        super(frame);
        panel = new CpuViewPanel(frame, true);
        add(label, BorderLayout.NORTH);
        add(panel, BorderLayout.CENTER);
        frame.getSessionController().addListener(this);
    }

    /** The session's timer refreshes the shown tree by the "allocations" trigger. */
    @Override
    public boolean acceptsTrigger(String triggerName) {
        return triggerName.equals("allocations") && isShowing();
    }

    /**
     * Shows the allocation call tree that the agent sends now.
     */
    @Override
    public void refresh() {
        panel.refresh();
        // the label stands only while the tree holds no recorded allocations
        label.setVisible(panel.getTree().getModel().getChildCount(panel.getTree().getModel().getRoot()) == 0);
    }

    @Override
    public CpuViewPanel getPanel() {
        return panel;
    }

    @Override
    public String getTitle() {
        return "Allocations";
    }

    /**
     * @param force whether to ask even if the view is not shown
     */
    public void refresh(boolean force) {
        SessionController session = frame.getSessionController();
        if (session.isConnected() && session.isRecordingActive() && (force || isShowing())) {
            EventQueue.invokeLater(this::refresh);
        }
    }
}

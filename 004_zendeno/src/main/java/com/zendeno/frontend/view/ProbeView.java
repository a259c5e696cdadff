/*
 * Shows a single centered label as the probe timeline. refreshTimeline switches its text by
 * whether the session controller reports probe data, and the inherited refresh leaves it
 * unchanged.
 */
package com.zendeno.frontend.view;

import com.zendeno.frontend.FrontendController;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * The probes' events over time; the agent stand-in has no probes.
 */
public class ProbeView extends AbstractView {
    private final JLabel timeline = new JLabel("No probe data", JLabel.CENTER);

    public ProbeView(FrontendController frame) {
        super(frame);
        add(timeline, BorderLayout.CENTER);
    }

    @Override
    public String getTitle() {
        return "Probes";
    }

    public JComponent getTimeline() {
        return timeline;
    }

    public void refreshTimeline() {
        timeline.setText(frame.getSessionController().hasProbeData() ? "Probe events" : "No probe data");
    }
}

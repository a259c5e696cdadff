/*
 * Holds two toggle buttons built from the given CPU and allocation actions; callers read each
 * recording's state from its button's selection, and enabling or disabling the bar does the same
 * to both buttons.
 */
package com.zendeno.frontend;

import javax.swing.Action;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * The tool bar buttons that switch CPU and allocation recording.
 */
public class RecordingControls extends JToolBar {
    private final JToggleButton cpuButton;
    private final JToggleButton allocButton;

    public RecordingControls(Action cpuAction, Action allocAction) {
        setFloatable(false);
        cpuButton = new JToggleButton(cpuAction);
        allocButton = new JToggleButton(allocAction);
        add(cpuButton);
        add(allocButton);
        // This calls the override below, so both buttons also start disabled until
        // setEnabled(true) is called.
        setEnabled(false);
    }

    /**
     * Shows both recordings as stopped.
     */
    public void reset() {
        cpuButton.setSelected(false);
        allocButton.setSelected(false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        cpuButton.setEnabled(enabled);
        allocButton.setEnabled(enabled);
    }

    public boolean isCpuSelected() {
        return cpuButton.isSelected();
    }

    public boolean isAllocSelected() {
        return allocButton.isSelected();
    }
}

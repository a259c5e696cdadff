/*
 * An action labelled "Close Call Graph" whose whole effect is view.clearData(); the constructor
 * sets its name and tooltip, and it keeps no other state.
 */
package com.zendeno.frontend.views.cpu.graph.actions;

import com.zendeno.frontend.ui.common.views.FrontendView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Closes the current call graph: the view shows its empty content again.
 */
public class StopButton extends AbstractAction {
    private final FrontendView<?> view;

    public StopButton(FrontendView<?> view) {
        super("Close Call Graph");
        this.view = view;
        putValue(Action.SHORT_DESCRIPTION, "Close the current call graph");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Called on the event thread when the button or menu item fires.
        view.clearData();
    }
}

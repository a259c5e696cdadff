package com.zendeno.frontend.views.cpu.graph.actions;

import com.zendeno.frontend.ui.common.views.FrontendView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Prepares a new call graph: the view asks for the graph's options and first node.
 */
public class RecordButton extends AbstractAction {
    private final FrontendView<?> view;

    public RecordButton(FrontendView<?> view) {
        super("New Call Graph");
        this.view = view;
        putValue(Action.SHORT_DESCRIPTION, "Prepare a new call graph");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        view.performCreate();
    }
}

/*
 * Lays out a fixed tool bar above an analysis result and ties four actions to both buttons and
 * window-wide key strokes. All four actions are built on one view handle, so they act on the same
 * result, and getHandle hands that handle to the code that fills the view. setContent places the
 * result in the center region.
 */
package com.zendeno.frontend.views;

import com.zendeno.frontend.analysisview.CloseViewAction;
import com.zendeno.frontend.analysisview.PinViewAction;
import com.zendeno.frontend.analysisview.ReloadAnalysisAction;
import com.zendeno.frontend.analysisview.ReturnToCallTreeAction;
import com.zendeno.frontend.ui.view.ViewComponent;
import com.zendeno.frontend.views.calltree.results.ViewHandle;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * The window of an analysis result: a tool bar with the return, reload, pin and close actions,
 * bound to their key strokes, above the result.
 */
public class ResultPanel extends JPanel {
    /**
     * This is declared before the action fields because field initializers run in order, and each
     * action receives this handle when it is constructed.
     */
    private final ViewHandle handle = new ViewHandle();
    private final String title;
    private final Action returnAction = new ReturnToCallTreeAction(handle);
    private final Action reloadAction = new ReloadAnalysisAction(handle);
    private final PinViewAction pinAction = new PinViewAction(handle);
    private final Action closeAction = new CloseViewAction(handle);

    public ResultPanel(String title) {
        super(new BorderLayout());
        this.title = title;
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(new JButton(returnAction));
        toolBar.add(new JButton(reloadAction));
        // A toggle button keeps its pressed state in step with the action's selected value, which
        // shows whether the view is pinned.
        toolBar.add(new JToggleButton(pinAction));
        toolBar.add(new JButton(closeAction));
        add(toolBar, BorderLayout.NORTH);
        for (Action action : new Action[] {returnAction, reloadAction, pinAction, closeAction}) {
            // Each action's accelerator must be a KeyStroke, or the cast fails.
            KeyStroke key = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
            // WHEN_IN_FOCUSED_WINDOW fires the key while any component of the window has focus.
            // The action name links the input map entry to the action map entry, so two actions
            // sharing a name would map to the same entry.
            getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, action.getValue(Action.NAME));
            getActionMap().put(action.getValue(Action.NAME), action);
        }
    }

    public String getTitle() {
        return title;
    }

    public ViewHandle getHandle() {
        return handle;
    }

    public void setContent(ViewComponent component) {
        add(component, BorderLayout.CENTER);
    }
}

/*
 * Action bound to Ctrl+Shift+L with a reload icon, which recomputes the analysis of its handle's
 * view. On each run it looks up the handle's entry and asks the entry's analysis to reload from
 * the entry's source, passing true.
 */
package com.zendeno.frontend.analysisview;

import com.ejt.framework.gui.BaseAction;
import com.zendeno.frontend.MessageDialogs;
import com.zendeno.frontend.views.calltree.results.ViewEntry;
import com.zendeno.frontend.views.calltree.results.ViewHandle;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ReloadAnalysisAction extends BaseAction {
    /**
     * Same letter as the collapse-recursions shortcut, but with different modifiers.
     */
    private static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
    private static final Icon icon = MessageDialogs.loadIcon("reload_16.png");

    private ViewHandle view;

    public ReloadAnalysisAction(ViewHandle view) {
        this.view = view;
        putValue(Action.NAME, "Reload analysis");
        putValue(Action.SHORT_DESCRIPTION, "Reload the analysis with current data");
        putValue(Action.SMALL_ICON, icon);
        putValue(Action.ACCELERATOR_KEY, acceleratorKey);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        ViewEntry entry = view.getEntry();
        AnalysisView analysis = entry.getAnalysis();
        analysis.reload(entry.getSource(), true);
    }
}

/*
 * Action bound to Ctrl+Shift+W with the shared close icon, which closes the analysis view of the
 * handle it was created with. On each invocation it looks up the handle's entry and asks that
 * entry's analysis to close the entry's window.
 */
package com.zendeno.frontend.analysisview;

import com.ejt.framework.gui.BaseAction;
import com.ejt.framework.gui.CommonIcons;
import com.zendeno.frontend.views.calltree.results.ViewEntry;
import com.zendeno.frontend.views.calltree.results.ViewHandle;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class CloseViewAction extends BaseAction {
    private static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
    private static final Icon icon = CommonIcons.CLOSE;

    private ViewHandle view;

    public CloseViewAction(ViewHandle view) {
        this.view = view;
        putValue(Action.NAME, "Close View");
        putValue(Action.SHORT_DESCRIPTION, "Close view");
        putValue(Action.SMALL_ICON, icon);
        putValue(Action.ACCELERATOR_KEY, acceleratorKey);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The entry is read when the action runs, not at construction, so a change of the handle's
        // entry after construction is picked up.
        ViewEntry entry = view.getEntry();
        AnalysisView analysis = entry.getAnalysis();
        analysis.close(entry.getWindow());
    }
}

/*
 * Toggle action bound to Ctrl+Shift+P that pins the window of its handle's analysis view, so it
 * survives new analyses of the same type. No unpin call is made; deselecting only leads to the
 * close question handled below.
 */
package com.zendeno.frontend.analysisview;

import com.ejt.framework.gui.BaseAction;
import com.ejt.framework.gui.DialogOption;
import com.zendeno.frontend.MessageDialogs;
import com.zendeno.frontend.views.calltree.results.ViewEntry;
import com.zendeno.frontend.views.calltree.results.ViewHandle;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class PinViewAction extends BaseAction {
    private static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
    /**
     * Icon loaded once for the class from the named resource.
     */
    private static final Icon icon = MessageDialogs.loadIcon("pin_16.png");

    private ViewHandle view;

    public PinViewAction(ViewHandle view) {
        this.view = view;
        putValue(Action.NAME, "Pin View");
        putValue(Action.SHORT_DESCRIPTION, "Pin view, so it is kept when a new analysis of the same type is made");
        putValue(Action.SMALL_ICON, icon);
        putValue(Action.ACCELERATOR_KEY, acceleratorKey);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        ViewEntry entry = view.getEntry();
        AnalysisView analysis = entry.getAnalysis();
        // When the action is not selected, the user is asked whether to close the view. Confirming
        // closes it; cancelling reselects the action and leaves the view open. When selected, the
        // view is pinned.
        if (!isSelected()) {
            if (MessageDialogs.askConfirm(entry.getWindow(), "View has been pinned",
                    "This analysis result view has been pinned, so it will not be closed when another analysis of the same type is made.\n\nDo you wish to close it now?",
                    DialogOption.PROCEED, DialogOption.CANCEL, 2).isConfirmed()) {
                analysis.close(entry.getWindow());
            } else {
                // Restores the toggle to selected so that it still matches the pinned view.
                setSelected(true);
            }
        } else {
            analysis.pin(entry.getWindow());
        }
    }
}

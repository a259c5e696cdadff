/*
 * Action bound to Ctrl+Shift+R with a backward icon, which leaves an analysis result view for its
 * call tree source. Each run reads the handle's entry and asks the entry's source to restore the
 * entry's node.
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

public class ReturnToCallTreeAction extends BaseAction {
    private static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
    private static final Icon icon = MessageDialogs.loadIcon("browser_backward_16.png");

    private ViewHandle view;

    public ReturnToCallTreeAction(ViewHandle view) {
        this.view = view;
        putValue(Action.NAME, "Return To Call Tree View");
        putValue(Action.SHORT_DESCRIPTION, "Return to call tree view");
        putValue(Action.SMALL_ICON, icon);
        putValue(Action.ACCELERATOR_KEY, acceleratorKey);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        ViewEntry entry = view.getEntry();
        // Unlike close, pin and reload, no analysis object is involved; only the source and node
        // stored on the entry are used.
        entry.getSource().restore(entry.getNode());
    }
}

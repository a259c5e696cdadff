package com.zendeno.frontend.views.calltree;

import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.ViewHost;
import com.zendeno.frontend.common.view.NodeLabelWriter;

import java.util.List;

import javax.swing.DefaultListModel;

/**
 * Fills stack trace lists.
 */
public class StackTraceModels {
    /**
     * Adds one row a frame, the innermost first as a stack trace is read; a frame of an unknown
     * method shows its id.
     */
    public static void populate(ViewHost host, DefaultListModel<Object> model, List<FrameKey> keys, GroupingMode mode) {
        for (int i = keys.size() - 1; i >= 0; i--) {
            FrameKey key = keys.get(i);
            MethodInfo method = host.getMethodInfos().get(key.getKey());
            if (method == null) {
                model.addElement("<unknown method " + key.getKey() + ">");
                continue;
            }
            StringBuilder text = new StringBuilder();
            NodeLabelWriter.appendLabel(text, method.getClassInfo(), method, key.getLineNumber(), mode, true, false, host);
            model.addElement(text.toString());
        }
    }
}

/*
 * Each list entry is drawn as the text of String.valueOf, so a RemovedNode shows its method name
 * through toString.
 */
package com.zendeno.frontend.views.calltree.hotspot.removal;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a removed node by its method name.
 */
public class RemovedNodeRenderer extends DefaultListCellRenderer
{
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // A null entry therefore shows as "null" rather than blank.
        return super.getListCellRendererComponent(list, String.valueOf(value), index, isSelected, cellHasFocus);
    }
}

/*
 * Lets the user pick one of several open windows, each backed by a FrontendController, to jump to.
 * It disables the filter and multiple selection and shows each window by display name and icon.
 * setItems picks a header message depending on whether the controllers point at more than one
 * host.
 */
package com.zendeno.frontend.hotspot;

import com.ejt.framework.gui.ListSelectionDialog;
import com.ejt.framework.gui.MessageLabel;
import com.zendeno.frontend.FrontendController;

import java.awt.Component;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;

public class SelectTargetDialog extends ListSelectionDialog<FrontendController>
{
    private static final int WIDTH = 500;
    private static final int HEIGHT = 400;

    /**
     * Created in addHeaderComponents, which must run before setItems because updateMessage writes
     * into it.
     */
    private MessageLabel message;

    public SelectTargetDialog(com.ejt.framework.gui.AppWindow owner)
    {
        super(owner, null, "Select Target Window", "", WIDTH, HEIGHT);
    }

    protected boolean allowsMultipleSelection()
    {
        return false;
    }

    protected void setupComponents()
    {
        super.setupComponents();
        getList().setCellRenderer(new WindowCellRenderer());
    }

    protected boolean showsFilter()
    {
        return false;
    }

    protected String getRowConstraints()
    {
        return "[]";
    }

    protected void addHeaderComponents(final JPanel panel)
    {
        message = new MessageLabel();

        panel.add(message, "newline, growx, gapbottom unrel");
    }

    /**
     * Counts distinct session hosts after the items are set. Two windows on one host give a count
     * of 1 and the "same remote VM" message, while windows on two different hosts give the
     * "multiple open windows" message.
     */
    public void setItems(List<FrontendController> itemList)
    {
        super.setItems(itemList);

        Set<Object> hostNames = new HashSet<Object>();
        for (FrontendController ctrl : itemList)
            hostNames.add(ctrl.getSession().getHost());

        updateMessage(hostNames.size() > 1);
    }

    private void updateMessage(boolean multipleVMs)
    {
        String headerText;

        if (multipleVMs)
            headerText = "<b>The selected execution site was found in multiple open windows.</b>";
        else
            headerText = "<b>Multiple windows are open for the same remote VM.</b> It is recommended to only keep one window open for any VM in order to avoid this dialog.";
        message.setText(headerText + "<br><br>Please select the window that you would like to jump to.");
    }

    /**
     * Shows the controller's display name in place of its toString, together with the controller's
     * icon.
     */
    private static class WindowCellRenderer extends DefaultListCellRenderer
    {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            FrontendController window = (FrontendController) value;
            super.getListCellRendererComponent(list, window.getDisplayName(), index, isSelected, cellHasFocus);
            setIcon(window.getIcon());

            return this;
        }
    }
}

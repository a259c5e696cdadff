/*
 * Shows a one-line count of removed call tree nodes, with either a toolbar-style button or a "Show
 * more" link that opens a dialog listing them. update shows the panel only for a non-empty
 * configuration and rebuilds the label only when the configuration or grouping mode changed. The
 * static helper renders the removed nodes as an HTML list for detail rows, independently of any
 * panel instance.
 */
package com.zendeno.frontend.hotspot;

import com.ejt.framework.gui.LabelPanel;
import com.ejt.framework.gui.LinkButton;
import com.ejt.framework.gui.UiUtil;
import com.ejt.framework.html.HtmlExport;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.common.view.DetailRow;
import com.zendeno.frontend.views.calltree.hotspot.removal.RemovedNode;
import com.zendeno.frontend.views.calltree.hotspot.removal.RemovedNodeRenderer;
import com.zendeno.frontend.views.calltree.hotspot.removal.RemovedNodesDialog;
import com.zendeno.frontend.views.calltree.hotspot.toolbar.ToolbarButtons;

import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class RemovalDisplayPanel extends LabelPanel
{
    public static final String NAME = "removalDisplay";

    private LinkButton showMoreButton;
    private JButton button;

    /**
     * Last configuration passed to update while visible; showAll reads its nodes, so it is only
     * set once update has shown a non-empty configuration.
     */
    private RemoveConfig config;
    private GroupingMode grouping;

    /**
     * Returns without adding a row when the configuration is null or has no nodes. Each node is
     * drawn by the renderer against a throwaway list and exported as HTML inside its own list
     * item.
     */
    public static void addRemovedSection(List<DetailRow> detailRows, RemoveConfig removeConfig)
    {
        if (removeConfig == null || removeConfig.getNodes().size() == 0)
            return;

        RemovedNodeRenderer renderer = new RemovedNodeRenderer();
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        writer.print("<ul>");
        JList dummyList = new JList();
        for (RemovedNode node : removeConfig.getNodes())
        {
            writer.print("<li>");
            renderer.getListCellRendererComponent(dummyList, node, 0, false, false);
            HtmlExport.writeComponent(renderer, writer);
            writer.print("</li>");
        }
        writer.print("</ul>");
        writer.flush();

        detailRows.add(new DetailRow("Removed methods", stringWriter.toString()).finish());
    }

    /**
     * With analysis set, a button from the toolbar factory replaces the "Show more" link, so the
     * link and its dialog are only reachable otherwise. The panel starts hidden until update
     * receives a non-empty configuration.
     */
    public RemovalDisplayPanel(ToolbarButtons toolbarButtons, boolean analysis)
    {
        setName(NAME);
        showMoreButton = new LinkButton("Show more", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showAll();
            }
        });
        showMoreButton.setToolTipText("Show the removed nodes");
        setLayout(new MigLayout("insets 0", "[grow][]", "[grow]"));
        add(getLabel(), "grow");
        if (analysis)
        {
            button = toolbarButtons.createButton(false);
            button.setIcon(ToolbarButtons.ICON);
            add(button);
        }
        else
            add(showMoreButton);
        UiUtil.adjustPanel(this);
        setVisible(false);
    }

    /**
     * The label is rebuilt only on a change of configuration or grouping, so repeated calls with
     * the same values leave it untouched. A count of 1 gives "removed node", while 0 or 3 give
     * "removed nodes".
     */
    public void update(RemoveConfig removeConfig, GroupingMode groupingMode)
    {
        boolean visible = removeConfig != null && !removeConfig.isEmpty();
        setVisible(visible);
        if (visible)
        {
            if (!Objects.equals(config, removeConfig) || grouping != groupingMode)
            {
                config = removeConfig;
                grouping = groupingMode;

                int count = config.getNodes().size();
                getLabel().setStyledText("{" + count + ":b} removed node" + (count == 1 ? "" : "s"));
            }
        }
    }

    /**
     * The window containing this panel is cast to AppWindow to own the dialog, which is filled
     * with the nodes of the last stored configuration.
     */
    private void showAll()
    {
        RemovedNodesDialog removedNodesDialog = new RemovedNodesDialog((com.ejt.framework.gui.AppWindow) SwingUtilities.getWindowAncestor(this), true);
        removedNodesDialog.setNodes(config.getNodes());
        removedNodesDialog.setVisible(true);
    }
}

/*
 * Finds the path of a call tree by always following the first child from the root down to a leaf,
 * then exposes the deepest part of it as a list model. Nodes are collected once in the constructor
 * and the model is built from them right away, so both reflect the tree as it was at that moment.
 * Paths longer than MAX_VISIBLE_NODES are shortened to their last nodes after a text entry giving
 * how many were left out.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.CallTree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;

public class HotSpotPathModel
{
    /**
     * Number of deepest path nodes shown, and the threshold above which the omitted-nodes label
     * appears.
     */
    public static final int MAX_VISIBLE_NODES = 4;

    private CallTree tree;
    private HotSpotContext context;
    /**
     * Holds strings and CallNode values mixed, which is why its element type is Object.
     */
    private DefaultListModel<Object> model;
    private List<CallNode> path;

    public HotSpotPathModel(CallTree tree, HotSpotContext context)
    {
        this.tree = tree;
        this.context = context;
        path = computePath();
        model = buildModel();
    }

    /**
     * The root itself is never added. Inner nodes are always kept, while the final leaf is kept
     * only if the class-info map has no entry for its key.
     */
    private List<CallNode> computePath()
    {
        List<CallNode> path = new ArrayList<CallNode>();
        CallNode node = tree.getRoot();

        while (node.getChildCount() > 0)
        {
            node = node.getChild(0);

            if (node.getChildCount() > 0 || context.getViewHost().getClassInfos().get(node.getKey()) == null)
            {
                path.add(node);
            }
        }

        return path;
    }

    public CallTree getTree()
    {
        return tree;
    }

    public DefaultListModel<Object> getModel()
    {
        return model;
    }

    /**
     * With no path nodes, the model holds the single text "top level of the call tree".
     */
    private DefaultListModel<Object> buildModel()
    {
        DefaultListModel<Object> model = new DefaultListModel<Object>();
        int size = path.size();

        if (size == 0)
        {
            model.addElement("top level of the call tree");
        }
        else
        {
            if (size > MAX_VISIBLE_NODES)
            {
                model.addElement(buildOmittedLabel());
            }

            // Starts at the first of the last four nodes, or at 0 when there are fewer. With 7
            // nodes the model gets "... 3 more nodes ..." followed by indices 3 to 6; with 3
            // nodes, indices 0 to 2 and no label.
            for (int i = size - Math.min(MAX_VISIBLE_NODES, size); i < size; i++)
            {
                model.addElement(path.get(i));
            }
        }

        return model;
    }

    /**
     * The count is the path length minus MAX_VISIBLE_NODES, which is only positive because
     * buildModel calls this when the path is longer.
     */
    private String buildOmittedLabel()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("... ");
        builder.append(path.size() - MAX_VISIBLE_NODES);
        builder.append(" more nodes");
        builder.append(" ...");

        return builder.toString();
    }
}

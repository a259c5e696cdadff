/*
 * Turns each HotSpotNode of a JTree into a one-line label: the method's label from
 * NodeLabelWriter, or a placeholder with the node key, then a dash and the text of formatValue.
 * Any other value goes to the default renderer unchanged. Subclasses change the value text by
 * overriding formatValue.
 */
package com.zendeno.frontend.views.calltree.render;

import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.frontend.common.view.NodeLabelWriter;
import com.zendeno.frontend.views.calltree.hotspot.HotSpotNode;
import com.zendeno.frontend.views.calltree.hotspot.NodeModel;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Labels the nodes of a call tree view with their method and value.
 */
public class NodeRenderer extends DefaultTreeCellRenderer {
    /**
     * With a null model every node gets the placeholder label, since no method can be looked up.
     */
    private final NodeModel model;

    /**
     * @param model the methods and grouping of the view, or null where methods are shown by id
     */
    public NodeRenderer(NodeModel model) {
        this.model = model;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        Object text = value;
        if (value instanceof HotSpotNode) {
            CallNode node = ((HotSpotNode) value).getCallNode();
            // The method is null either without a model or when the view host knows no method for
            // the node's key.
            MethodInfo method = model == null ? null : model.getViewHost().getMethodInfos().get(node.getKey());
            StringBuilder label = new StringBuilder();
            if (method == null) {
                label.append("<unknown method ").append(node.getKey()).append('>');
            } else {
                NodeLabelWriter.appendLabel(label, method.getClassInfo(), method, -1, model.getGroupingMode(), false, false, model.getViewHost());
            }
            // Example: a method label "Foo.bar" gives "Foo.bar - 1200 µs, 3 inv." with the base
            // formatValue.
            text = label.append(" - ").append(formatValue(node)).toString();
        }
        return super.getTreeCellRendererComponent(tree, text, selected, expanded, leaf, row, hasFocus);
    }

    /**
     * Example: value 1200 and count 3 give "1200 µs, 3 inv."; the unit is the same for every tree.
     */
    protected String formatValue(CallNode node) {
        return node.getValue() + " \u00b5s, " + node.getCount() + " inv.";
    }
}

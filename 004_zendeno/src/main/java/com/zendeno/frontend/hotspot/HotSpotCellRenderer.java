/*
 * Renders list entries for the hot spot path, giving each row a spacer that indents it by its row
 * index plus a type-specific icon and label. Markers and call nodes get their own icon and text,
 * with method and class information looked up through the view host. Any other value is shown by
 * its string form. A single composite icon is built once and refilled on every call, so the
 * renderer keeps no per-row state.
 */
package com.zendeno.frontend.hotspot;

import com.ejt.framework.gui.SpacerIcon;
import com.ejt.framework.gui.StyledLabelUtil;
import com.ejt.framework.gui.styled.StyledValue;
import com.jidesoft.list.StyledListCellRenderer;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.CallTreeMarker;
import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.ViewHost;
import com.zendeno.frontend.common.view.NodeLabelWriter;
import com.zendeno.frontend.common.view.icons.IconSet;

import java.awt.Component;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JList;

/**
 * One renderer instance serves all rows, so the spacer and composite icon are reset in each
 * customizeStyledLabel call.
 */
public class HotSpotCellRenderer extends StyledListCellRenderer
{
    private static final HotSpotIconFactory iconFactory = new HotSpotIconFactory();

    private static final int indentStep = 10;
    public static final int INDENT_WIDTH = indentStep;

    /**
     * Supplies both the highlight flag used in place of the list's selection state and the hot
     * spot context with its view host and grouping mode.
     */
    private HotSpotRenderContext context;

    private SpacerIcon spacer;
    private com.ejt.framework.gui.CompositeIcon compositeIcon;


    public HotSpotCellRenderer(HotSpotRenderContext context)
    {
        this.context = context;
        setOpaque(false);
        // Starts with zero width at a fixed height of 16; the width is overwritten for every
        // rendered row.
        spacer = new SpacerIcon(0, 16);
        compositeIcon = new com.ejt.framework.gui.CompositeIcon();
        setIcon(compositeIcon);
    }

    /**
     * Passes context.isHighlighted() in place of isSelected, so every row looks selected or
     * unselected together, whatever the list's own selection is.
     */
    public Component getListCellRendererComponent(JList list, Object value, int row, boolean isSelected, boolean cellHasFocus)
    {
        return super.getListCellRendererComponent(list, value, row, context.isHighlighted(), cellHasFocus);
    }

    protected void customizeStyledLabel(JList list, Object value, int row, boolean isSelected, boolean cellHasFocus)
    {
        // Stays null unless the value itself carries styling, in which case those attributes are
        // passed on to applyStyledText.
        StyledValue attributes = null;

        if (value instanceof StyledValue)
        {
            attributes = (StyledValue) value;
        }

        HotSpotContext hotSpotContext = context.getContext();
        // Clamps the row to at most 10, so the indent stops growing after ten rows: row 3 gives 30
        // pixels, and rows 10, 11 and 25 all give 100.
        row = Math.min(row, indentStep);
        Icon icon = null;
        StringBuilder text = new StringBuilder();

        if (value instanceof CallTreeMarker)
        {
            icon = IconSet.MARKER;
            text.append(value);
        }
        else if (value instanceof CallNode)
        {
            CallNode callNode = (CallNode) value;

            ViewHost viewHost = hotSpotContext.getViewHost();
            // A key that has no method info falls through to the "<unknown>" label with no icon.
            MethodInfo methodInfo = viewHost.getMethodInfos().get(callNode.getKey());

            if (methodInfo != null)
            {
                ClassInfo classInfo = methodInfo.getClassInfo();
                GroupingMode groupingMode = hotSpotContext.getGroupingMode();
                // The false flag, the -1 short and the -1 passed to appendLabel are fixed
                // arguments of the icon factory and label writer and are not derived from the row.
                icon = iconFactory.createIcon(classInfo, methodInfo, groupingMode, false, (short) -1, callNode, viewHost);
                NodeLabelWriter.appendLabel(text, classInfo, methodInfo, -1, groupingMode, true, false, viewHost);
            }
            else
                text.append("<unknown>");
        }
        else
            text.append(value);

        // the indentation grows with the row index up to a fixed number of steps
        spacer.setWidth(indentStep * row);
        List<Icon> icons = compositeIcon.getIcons();
        // Clearing first matters because the same list is reused; otherwise icons from earlier
        // rows would pile up after the spacer.
        icons.clear();
        icons.add(spacer);
        if (icon != null)
            icons.add(icon);

        StyledLabelUtil.applyStyledText(this, text.toString(), attributes);
    }
}

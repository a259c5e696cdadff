/*
 * Shows the call tree root as one of the hot spot view's section panels, optionally with a
 * toolbar-style button. The static helper adds the same section to a list of detail rows under a
 * fixed label, so exported details and the on-screen panel describe the selection alike.
 */
package com.zendeno.frontend.hotspot;

import com.ejt.framework.gui.GuiIcons;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.ViewHost;
import com.zendeno.frontend.common.view.DetailRow;
import com.zendeno.frontend.views.calltree.hotspot.toolbar.ButtonFactory;

import java.util.List;

import javax.swing.JButton;

public class CallTreeRootPanel extends HotSpotSectionPanel
{
    private JButton button;

    /**
     * Delegates to the inherited four-argument addSection with the label "Call tree root" and the
     * keys of the currently selected nodes.
     */
    public static void addSection(List<DetailRow> detailRows, final List<FrameKey> selectedNodes, ViewHost viewHost)
    {
        addSection(detailRows, "Call tree root", selectedNodes, viewHost);
    }

    public CallTreeRootPanel(FrontendController frontend, ButtonFactory buttonFactory, boolean showButton)
    {
        super(frontend);
        // Without a button the panel holds only what the superclass adds, and the button field
        // stays null.
        if (showButton)
        {
            button = buttonFactory.createButton(false);
            button.setIcon(GuiIcons.BUTTON_ICON);
            add(button);
        }
    }

    /**
     * Three bracketed constraints, of which only the first grows, so any extra width goes to the
     * leading column and the button keeps its preferred size.
     */
    protected String layoutConstraints()
    {
        return "[grow][][]";
    }

    protected String title()
    {
        return "call tree root";
    }
}

package com.zendeno.frontend.hotspot;

import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.ViewHost;
import com.zendeno.frontend.common.view.DetailRow;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A section of a hot spot view's header: its title, then what the subclass adds.
 */
public abstract class HotSpotSectionPanel extends JPanel
{
    protected HotSpotSectionPanel(FrontendController frontend)
    {
        setLayout(new MigLayout("insets 0", layoutConstraints()));
        add(new JLabel("Showing " + title()));
    }

    /**
     * Adds a row with the methods of the given frames, outermost first; nothing when there are none.
     */
    protected static void addSection(List<DetailRow> detailRows, String title, List<FrameKey> frames, ViewHost viewHost)
    {
        if (frames == null || frames.isEmpty())
            return;
        StringBuilder text = new StringBuilder();
        for (FrameKey frame : frames)
        {
            MethodInfo method = viewHost.getMethodInfos().get(frame.getKey());
            if (text.length() > 0)
                text.append(" > ");
            text.append(method == null ? "<unknown>" : method.getClassName() + "." + method.getMethodName());
        }
        detailRows.add(new DetailRow(title, text.toString()));
    }

    protected abstract String layoutConstraints();

    protected abstract String title();
}

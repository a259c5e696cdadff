/*
 * Shows the complete stack traces for a set of frame keys in a list inside a detail dialog whose
 * title and heading come from a subject string. showNodes replaces the list's model on each call,
 * so earlier results are discarded. The frontend accessors narrow the superclass's frontend to
 * FrontendController, which supplies the stack trace data.
 */
package com.zendeno.frontend.hotspot;

import com.ejt.framework.util.StringUtil;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.common.JvmInstallProbe;
import com.zendeno.frontend.common.view.DetailDialog;
import com.zendeno.frontend.views.calltree.StackTraceList;
import com.zendeno.frontend.views.calltree.StackTraceModels;

import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class StackTraceDialog extends DetailDialog
{
    private StackTraceList stackList;
    private String subject;

    /**
     * The subject is stored before init() because createContent and getDialogTitle read it. The
     * footer is hidden after init().
     */
    public StackTraceDialog(FrontendController frontend, String subject)
    {
        super(frontend);
        this.subject = subject;
        init();
        getFooter().setVisible(false);
    }

    /**
     * Clears the selection first so no stale selection applies to the new rows. An empty key list
     * leaves the new model empty, and the rows otherwise come from the frontend's stack traces
     * grouped by the given mode.
     */
    public void showNodes(List<FrameKey> keys, GroupingMode mode)
    {
        stackList.clearSelection();

        DefaultListModel<Object> model = new DefaultListModel<Object>();
        model.clear();
        if (keys.size() > 0)
            StackTraceModels.populate(frontend().getStackTraces(), model, keys, mode);
        stackList.setModel(model);
    }

    /**
     * Casts the superclass's frontend to FrontendController; the constructor's argument is that
     * type.
     */
    protected FrontendController frontend()
    {
        return (FrontendController) super.getFrontend();
    }

    protected int getDefaultWidth()
    {
        return 600;
    }

    protected int getDefaultHeight()
    {
        return 400;
    }

    protected String getSubtitle()
    {
        return null;
    }

    protected String getDialogTitle()
    {
        return StringUtil.capitalize(subject);
    }

    /**
     * Creates the stack list here, so it exists only after the content has been built and
     * showNodes depends on that.
     */
    protected JComponent createContent()
    {
        stackList = new StackTraceList(frontend());

        JPanel content = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));

        content.add(new JLabel("Complete stack trace of the " + subject + ":"), "grow");
        content.add(new JScrollPane(stackList), "grow");

        return content;
    }

    /**
     * Overrides the superclass accessor with the same controller returned by frontend().
     */
    protected JvmInstallProbe getFrontend()
    {
        return frontend();
    }
}

package com.zendeno.frontend.analysisview;

import com.ejt.framework.gui.ApplicationFrame;
import com.ejt.framework.gui.BaseAction;
import com.zendeno.frontend.MessageDialogs;
import com.zendeno.frontend.ui.view.ViewComponent;
import com.zendeno.frontend.views.ResultPanel;
import com.zendeno.frontend.views.calltree.results.ViewEntry;
import com.zendeno.frontend.views.shared.analysis.AnalysisHost;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * An analysis of the selected node of a view, such as the call tree: invoked, it calculates its
 * result and shows it in a window of its own. Opening replaces the windows of this analysis that
 * are not pinned.
 */
public abstract class AnalysisView extends BaseAction {
    private AnalysisHost host;
    private ViewOptions viewOptions;
    private ViewComponent component;
    private final List<ViewEntry> entries = new ArrayList<ViewEntry>();

    public void setHost(AnalysisHost host) {
        this.host = host;
    }

    public ApplicationFrame getFrame() {
        return host.getFrame();
    }

    /**
     * The component of the window opened last.
     */
    public ViewComponent getComponent() {
        return component;
    }

    /**
     * The options of this analysis type; they are fixed once configured.
     */
    public ViewOptions getViewOptions() {
        if (viewOptions == null) {
            ViewOptions options = new ViewOptions(getClass());
            configure(options);
            viewOptions = options.freeze();
        }
        return viewOptions;
    }

    protected void configure(ViewOptions options) {
    }

    public boolean canRun(AnalysisViewContext context) {
        return true;
    }

    protected abstract Object computeValue(AnalysisViewContext context);

    protected abstract boolean isEmptyResult(Object result);

    protected abstract String getEmptyMessage();

    protected abstract boolean isRecursive();

    protected abstract ViewComponent createView(ResultPanel panel, AnalysisViewContext context);

    protected abstract void display(ViewComponent component, Object result, AnalysisViewContext context);

    @Override
    public void actionPerformed(ActionEvent event) {
        AnalysisViewContext context = host.createAnalysis(host.getSelectedNode(), host.getFrameKeys(), getViewOptions());
        if (context != null && canRun(context)) {
            open(context, false);
        }
    }

    /**
     * @return the new window, or null when the result was empty and a message was shown instead
     */
    public ResultPanel open(AnalysisViewContext context, boolean pinned) {
        Object result = computeValue(context);
        if (result == null || isEmptyResult(result)) {
            MessageDialogs.showMessage(getFrame(), getEmptyMessage(), null, 1);
            return null;
        }
        for (ViewEntry entry : new ArrayList<ViewEntry>(entries)) {
            if (!entry.isPinned()) {
                close(entry.getWindow());
            }
        }
        ResultPanel panel = new ResultPanel((String) getValue(Action.NAME));
        component = createView(panel, context);
        display(component, result, context);
        panel.setContent(component);
        ViewEntry entry = new ViewEntry(this, panel, host, context, component, pinned);
        panel.getHandle().setEntry(entry);
        entries.add(entry);
        host.showResult(panel);
        return panel;
    }

    /**
     * Calculates the windows made from the given view again, with its current data. An empty
     * result closes the window, with a message when interactive.
     */
    public void reload(AnalysisHost source, boolean interactive) {
        for (ViewEntry entry : new ArrayList<ViewEntry>(entries)) {
            if (entry.getSource() != source) {
                continue;
            }
            Object result = computeValue(entry.getContext());
            if (result == null || isEmptyResult(result)) {
                if (interactive) {
                    MessageDialogs.showMessage(getFrame(), getEmptyMessage(), null, 1);
                }
                close(entry.getWindow());
            } else {
                component = entry.getComponent();
                display(component, result, entry.getContext());
            }
        }
    }

    public void close(ResultPanel window) {
        for (ViewEntry entry : new ArrayList<ViewEntry>(entries)) {
            if (entry.getWindow() == window) {
                entries.remove(entry);
                entry.getSource().closeResult(window);
            }
        }
    }

    /**
     * Keeps the window when another analysis of this type is made.
     */
    public void pin(ResultPanel window) {
        for (ViewEntry entry : entries) {
            if (entry.getWindow() == window) {
                entry.setPinned(true);
            }
        }
    }

    public List<ViewEntry> getEntries() {
        return entries;
    }
}

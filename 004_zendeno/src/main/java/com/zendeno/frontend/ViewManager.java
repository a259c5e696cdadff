package com.zendeno.frontend;

import com.zendeno.core.calltree2.ProfileEvent;
import com.zendeno.core.comm.response.ClusterCounts;
import com.zendeno.core.comm.response.counts.ObjectCounts;
import com.zendeno.core.util.collections.LongMap;
import com.zendeno.frontend.callgraph.CallGraphView2;
import com.zendeno.frontend.view.AbstractView;
import com.zendeno.frontend.view.AllocationView;
import com.zendeno.frontend.view.CpuView;
import com.zendeno.frontend.view.MBeanView;
import com.zendeno.frontend.view.OverviewView;
import com.zendeno.frontend.view.ProbeView;
import com.zendeno.frontend.views.BookmarkModel;
import com.zendeno.frontend.views.CpuSession;

import java.awt.Component;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JTabbedPane;

/**
 * The window's views, shown as tabs, and the methods and classes they show by id.
 */
public class ViewManager extends JTabbedPane implements ViewHost {
    private final FrontendController frame;
    private final List<AbstractView> views = new ArrayList<>();
    private final CallGraphView2 callGraphView;
    private boolean waiting;
    private final ProbeRegistry probeRegistry = new ProbeRegistry();
    private final BookmarkModel bookmarkModel = new BookmarkModel();
    private final Map<Long, com.zendeno.core.calltree2.MethodInfo> methodInfos = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<Long, com.zendeno.core.calltree2.ClassInfo> classInfos = new java.util.concurrent.ConcurrentHashMap<>();

    public ViewManager(FrontendController frame) {
        this.frame = frame;
        add(new OverviewView(frame));
        add(new CpuView(frame));
        callGraphView = new CallGraphView2(new CpuSession(frame.getWindow(), this, frame.getCpuRecordingAction()));
        callGraphView.create();
        addTab(callGraphView.getTitle(), callGraphView);
        add(new AllocationView(frame));
        add(new MBeanView(frame));
        add(new ProbeView(frame));
    }

    private void add(AbstractView view) {
        views.add(view);
        addTab(view.getTitle(), view);
    }

    @Override
    public Map<Long, com.zendeno.core.calltree2.MethodInfo> getMethodInfos() {
        return methodInfos;
    }

    @Override
    public Map<Long, com.zendeno.core.calltree2.ClassInfo> getClassInfos() {
        return classInfos;
    }

    /**
     * @return the session's bookmark model, the call graph view, else the first view of this type, or null
     */
    @Override
    public <T> T getView(Class<T> type) {
        if (type == BookmarkModel.class) {
            return type.cast(bookmarkModel);
        }
        if (type.isInstance(callGraphView)) {
            return type.cast(callGraphView);
        }
        for (AbstractView view : views) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    /**
     * @return the view whose tab is shown
     */
    public AbstractView getActive() {
        return (AbstractView)getSelectedComponent();
    }

    public <T> List<T> getViews(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (AbstractView view : views) {
            if (type.isInstance(view)) {
                result.add(type.cast(view));
            }
        }
        return result;
    }

    /**
     * Shows the view of this type.
     */
    public void select(Class<?> type) {
        Object view = getView(type);
        if (view != null) {
            setSelectedComponent((Component)view);
        }
    }

    public ViewManager getViewSelector() {
        return this;
    }

    public ViewManager getViewContainer() {
        return this;
    }

    /**
     * Shows the view of this type, as {@link #select(Class)} does.
     */
    public void showView(Class<?> type) {
        select(type);
    }

    /**
     * @param waiting whether the views wait for the session to start
     */
    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
        setCursor(waiting ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
    }

    public boolean isWaiting() {
        return waiting;
    }

    /**
     * @return the milliseconds since the session started
     */
    public long getTime() {
        return frame.getSessionController().getElapsedTime();
    }

    public void refresh() {
        for (AbstractView view : views) {
            view.refresh();
        }
    }

    /**
     * Takes over new profiling settings: the views' data of the old ones is dropped.
     */
    public void reloadSettings() {
        clearViews();
    }

    public void clearViews() {
        for (AbstractView view : views) {
            view.clear();
        }
        callGraphView.clearData();
    }

    public void refreshViews() {
        refresh();
    }

    public void disconnected() {
        for (AbstractView view : views) {
            view.disconnected();
        }
    }

    /**
     * Hands on the recorded objects that the connection holds; no view here keeps them.
     */
    public void updateMemoryData(LongMap<?> classMap, Map<?, ?> objectMap, Map<?, ?> clusterMap,
            ClusterCounts clusterCounts, ObjectCounts newObjectCounts, ObjectCounts livingObjectCounts) {
    }

    /**
     * Passes an event to the views: they refresh.
     */
    public void dispatchEvent(ProfileEvent event, ViewManager source) {
        refresh();
    }

    /**
     * Tells the views of something that happened to the session's data.
     */
    public void fireEvent(com.zendeno.core.model.ViewEvent event, ViewManager source) {
        refresh();
    }

    public ProbeRegistry getProbeRegistry() {
        return probeRegistry;
    }

    /**
     * The probes the agent runs, as the probe views list them.
     */
    public static class ProbeRegistry {
        private final java.util.List<com.zendeno.agent.probe.ProbeInfo> probes = new ArrayList<>();

        public synchronized void update(java.util.Collection<com.zendeno.agent.probe.ProbeInfo> descriptions) {
            probes.clear();
            probes.addAll(descriptions);
        }

        public synchronized java.util.List<com.zendeno.agent.probe.ProbeInfo> getProbes() {
            return new ArrayList<>(probes);
        }
    }

    /**
     * @return the profiling settings the views show
     */
    public Object getSettings() {
        return frame.getSession();
    }
}

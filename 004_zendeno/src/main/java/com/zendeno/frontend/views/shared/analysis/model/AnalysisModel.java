package com.zendeno.frontend.views.shared.analysis.model;

import com.zendeno.frontend.analysisview.AnalysisView;
import com.zendeno.frontend.views.ViewHost;
import com.zendeno.frontend.views.calltree.results.ViewEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The analyses of one view, as its host names them: reset closes their windows, and they are
 * enabled only while the view is active.
 */
public class AnalysisModel {
    private final ViewHost host;

    public AnalysisModel(ViewHost host) {
        this.host = host;
    }

    private List<AnalysisView> getAnalyses() {
        List<AnalysisView> analyses = new ArrayList<AnalysisView>();
        host.collectAnalysisModels(analyses);
        return analyses;
    }

    public void reset() {
        for (AnalysisView analysis : getAnalyses()) {
            for (ViewEntry entry : new ArrayList<ViewEntry>(analysis.getEntries())) {
                analysis.close(entry.getWindow());
            }
        }
    }

    public void setEnabled(boolean enabled) {
        for (AnalysisView analysis : getAnalyses()) {
            analysis.setEnabled(enabled);
        }
    }
}

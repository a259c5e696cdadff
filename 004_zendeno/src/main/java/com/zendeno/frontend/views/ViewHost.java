package com.zendeno.frontend.views;

import com.zendeno.core.commands.data.ThreadState;
import com.zendeno.frontend.analysisview.AnalysisView;
import com.zendeno.frontend.ui.common.ViewParent;
import com.zendeno.frontend.views.shared.analysis.model.AnalysisModel;

import java.util.List;

/**
 * A view that hosts analyses: it names the analysis types made from it, keeps their windows in an
 * analysis model, and says which thread selector entries it can show.
 */
public interface ViewHost {
    void collectAnalysisModels(List<AnalysisView> collector);

    AnalysisModel getAnalysisModelRef();

    boolean isThreadEntryEnabled(ThreadState.Entry selectedEntry);

    ViewParent getViewParent();
}

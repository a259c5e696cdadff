package com.zendeno.frontend.views.memory.sections;

import com.zendeno.frontend.analysisview.AnalysisView;
import com.zendeno.frontend.analysisview.AnalysisViewContext;
import com.zendeno.frontend.ui.view.ViewComponent;
import com.zendeno.frontend.views.ResultPanel;

/**
 * The section of a memory view that shows the view's sections; listed among the analyses of the
 * view, it is shown for any node.
 */
public class SectionPanel extends AnalysisView {
    private final ViewSections sections;
    private final boolean recursive;

    public SectionPanel(ViewSections sections, boolean recursive) {
        this.sections = sections;
        this.recursive = recursive;
    }

    @Override
    protected Object computeValue(AnalysisViewContext context) {
        return sections;
    }

    @Override
    protected boolean isEmptyResult(Object result) {
        return false;
    }

    @Override
    protected String getEmptyMessage() {
        return "";
    }

    @Override
    protected boolean isRecursive() {
        return recursive;
    }

    @Override
    protected ViewComponent createView(ResultPanel panel, AnalysisViewContext context) {
        return new ViewComponent();
    }

    @Override
    protected void display(ViewComponent component, Object result, AnalysisViewContext context) {
    }
}

/*
 * Template for analyses that compute a typed result from the call tree and show it in a matching
 * result view. computeValue delegates to computeResult, which resolves the root node from the
 * controller's call tree source through the context and hands it to the subclass's createResult.
 * display then casts the untyped component and result back to V and R and passes them to
 * showResult, which rebuilds the view's model before displaying.
 */
package com.zendeno.frontend.analysisview;

import com.zendeno.core.calltree.NodeResult;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.ui.view.ViewComponent;
import com.zendeno.frontend.views.calltree.results.ResultView;

public abstract class AbstractAnalysis<V extends ResultView<R, ?>, R extends NodeResult> extends AnalysisView {

    protected abstract R createResult(CallNode root, AnalysisViewContext context);

    protected final R computeResult(AnalysisViewContext context) {
        FrontendController controller = (FrontendController) getFrame().getController();
        CallNode tree = context.resolveRoot(controller.getCallTreeSource());
        // Stays null when the context resolves no root, so createResult is never called without a
        // tree.
        R size;
        if (tree != null) {
            size = createResult(tree, context);
        } else {
            size = null;
        }
        return size;
    }

    protected final void showResult(V view, R result, AnalysisViewContext context) {
        view.getModel().rebuild();
        view.display(context, result);
    }

    @Override
    protected void configure(ViewOptions options) {
        super.configure(options);
        options.setShowTotals(true);
    }

    @SuppressWarnings("unchecked")
    public V getView() {
        return (V) super.getComponent();
    }

    @Override
    public ViewComponent getComponent() {
        return getView();
    }

    @Override
    protected void display(ViewComponent component, Object result, AnalysisViewContext context) {
        V view = (V) component;
        showResult(view, (R) result, context);
    }

    @Override
    protected Object computeValue(AnalysisViewContext context) {
        return computeResult(context);
    }
}

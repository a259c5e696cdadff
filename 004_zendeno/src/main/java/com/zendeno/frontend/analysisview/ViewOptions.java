/*
 * Display switches for one analysis view type, filled through chained setters and then frozen.
 * After freeze every setter throws IllegalStateException, so all settings must be made before
 * freezing. The getters work at any time, and the switches default to false.
 */
package com.zendeno.frontend.analysisview;

public class ViewOptions {
    private Class<? extends AnalysisView> viewType;
    private boolean showTotals, showSelfTime, showCounts, showPercentages;
    /**
     * Once true it stays true, because no method resets it.
     */
    private boolean frozen;

    public ViewOptions(Class<? extends AnalysisView> viewType) {
        this.viewType = viewType;
    }

    public ViewOptions setShowTotals(boolean showTotals) {
        checkNotFrozen();
        this.showTotals = showTotals;
        return this;
    }

    public ViewOptions setShowSelfTime(boolean showSelfTime) {
        checkNotFrozen();
        this.showSelfTime = showSelfTime;
        return this;
    }

    public ViewOptions setShowCounts(boolean showCounts) {
        checkNotFrozen();
        this.showCounts = showCounts;
        return this;
    }

    public ViewOptions setShowPercentages(boolean showPercentages) {
        checkNotFrozen();
        this.showPercentages = showPercentages;
        return this;
    }

    public ViewOptions freeze() {
        this.frozen = true;
        return this;
    }

    public Class<? extends AnalysisView> getViewType() {
        return viewType;
    }

    public boolean isShowTotals() {
        return showTotals;
    }

    public boolean isShowSelfTime() {
        return showSelfTime;
    }

    public boolean isShowCounts() {
        return showCounts;
    }

    public boolean isShowPercentages() {
        return showPercentages;
    }

    private void checkNotFrozen() {
        if (frozen) throw new IllegalStateException();
    }
}

/*
 * Runs a two-step dialog for creating a call graph: the options step gathers grouping, thread,
 * filter and removal settings, and entering the method step sends a tree request through the
 * owning view's calculateGraph. The reply arrives through a GraphResultCallback and
 * graphCalculated applies it on the event thread, filling the method panel and unlocking
 * navigation. After the dialog closes, CallGraphView2.performCreate reads the cancelled flag, the
 * graph result and both panels.
 */
package com.zendeno.frontend.callgraph;

import com.ejt.framework.wizard.StepListener;
import com.ejt.framework.wizard.Wizard;
import com.ejt.framework.wizard.WizardContentPanel;
import com.zendeno.core.comm.CommandStreamException;
import com.zendeno.core.command.tree.CpuTreeRequest;
import com.zendeno.frontend.MessageDialogs;
import com.zendeno.frontend.ui.common.WizardStyles;
import com.zendeno.frontend.ui.common.selection.MethodSelection;

import java.awt.Cursor;

import javax.swing.SwingUtilities;

public class CallGraphWizard
extends Wizard
implements StepListener {
    /**
     * Returned as literals by getMinimumWidth, getMinimumHeight and getSidebarWidth.
     */
    private static final int MIN_WIDTH = 750;
    private static final int MIN_HEIGHT = 550;
    private static final int MIN_SIDE = 170;
    /**
     * Step ids registered in addSteps and compared in stepActivated.
     */
    private static final String OPTIONS_STEP = "options";
    private static final String METHOD_STEP = "method";
    private static final String WIZARD_HELP_KEY = "zendeno.views.cpu.graph.wizard";
    private OptionsPanel optionsPanel;
    private MethodPanel methodPanel;
    private CallGraphView2 view;
    /**
     * Set by cancel and cleared whenever a step is activated; performCreate reads it once the
     * wizard is closed.
     */
    private boolean cancelled = false;
    private CallGraphView graphResult;

    public CallGraphWizard(CallGraphView2 callGraphView2) {
        super(null, "Create call graph");
        this.view = callGraphView2;
        this.createPanels();
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Each time the wizard is shown, the options panel is reset and the default cursor
            // replaces any wait cursor left by an earlier request.
            this.optionsPanel.reset();
            this.setCursor(Cursor.getPredefinedCursor(0));
        }
        super.setVisible(visible);
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public CallGraphView2 getView() {
        return this.view;
    }

    @Override
    public void cancel() {
        this.cancelled = true;
        // Navigation is unlocked again because a pending request leaves it disabled.
        this.optionsPanel.setNavigationEnabled(true);
        super.cancel();
    }

    private void graphCalculated(final CallGraphView callGraphView) {
        // The result is applied on the event thread: it is stored for getGraphResult, the cursor
        // is restored, and the method panel gets the graph's nodes with the options panel's
        // grouping mode.
        SwingUtilities.invokeLater(new Runnable(){

            @Override
            public void run() {
                CallGraphWizard.this.graphResult = callGraphView;
                CallGraphWizard.this.setCursor(Cursor.getPredefinedCursor(0));
                CallGraphWizard.this.methodPanel.setNodes(CallGraphWizard.this.graphResult.getNodes(), CallGraphWizard.this.optionsPanel.getGroupingMode());
                CallGraphWizard.this.methodPanel.activate();
                CallGraphWizard.this.optionsPanel.setNavigationEnabled(true);
            }
        });
    }

    public OptionsPanel getOptionsPanel() {
        return this.optionsPanel;
    }

    public MethodPanel getMethodPanel() {
        return this.methodPanel;
    }

    @Override
    public void stepActivated(String currentIdentifier) {
        this.cancelled = false;
        if (currentIdentifier.equals(OPTIONS_STEP)) {
            this.optionsPanel.activate();
        } else if (currentIdentifier.equals(METHOD_STEP)) {
            // Entering the method step builds a tree request from the options panel and clears the
            // view's drawn graph before sending it.
            MethodSelection selection = this.optionsPanel.getMethodSelection();
            CpuTreeRequest request = new CpuTreeRequest(selection.getRootIds(), this.optionsPanel.getGroupingMode(), this.optionsPanel.getThreadStatus(), this.optionsPanel.getRemovedFrames()).setClassFilter(this.optionsPanel.getClassFilter());
            request.setRemovalSettings(this.optionsPanel.getRemoveConfig().getRemovalSettings());
            this.view.resetGraph();
            try {
                this.view.calculateGraph(request, selection.getThreadFilter(), selection.getRootIds(), this.optionsPanel.getRemoveConfig(), new CallGraphView2.GraphResultCallback(){

                    @Override
                    public void onResult(CallGraphView result) {
                        CallGraphWizard.this.graphCalculated(result);
                    }
                });
            }
            catch (CommandStreamException commandStreamException) {
                // If the request cannot be sent the wizard is cancelled and returns before the
                // wait cursor and navigation lock are set.
                this.cancel();
                return;
            }
            // Wait cursor and locked navigation stay until graphCalculated or cancel releases
            // them.
            this.setCursor(Cursor.getPredefinedCursor(3));
            this.optionsPanel.setNavigationEnabled(false);
        }
    }

    @Override
    protected void addSteps() {
        this.addStep(OPTIONS_STEP, "Select graph options");
        this.addStep(METHOD_STEP, "Select first node");
    }

    @Override
    protected int getMinimumWidth() {
        return 750;
    }

    @Override
    protected int getMinimumHeight() {
        return 550;
    }

    @Override
    protected int getSidebarWidth() {
        return 170;
    }

    @Override
    protected void setupLayout() {
        super.setupLayout();
        WizardContentPanel panel = this.getContentPanel();
        WizardStyles.apply(panel);
        panel.setBounds(panel.getDefaultBounds());
        MessageDialogs.registerHelp(this.getRootPane(), WIZARD_HELP_KEY);
    }

    @Override
    protected void tearDown() {
        super.tearDown();
        WizardStyles.remove(this.getContentPanel());
    }

    private void createPanels() {
        // Panels are added options first, then method, the same order as the steps in addSteps.
        this.optionsPanel = new OptionsPanel(this);
        this.methodPanel = new MethodPanel(this);
        this.addPanel(this.optionsPanel);
        this.addPanel(this.methodPanel);
    }

    public CallGraphView getGraphResult() {
        return this.graphResult;
    }

}

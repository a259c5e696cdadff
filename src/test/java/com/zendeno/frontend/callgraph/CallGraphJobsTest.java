package com.zendeno.frontend.callgraph;

import static com.zendeno.standin.StandInAgentFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.view.CallGraphHost;
import com.zendeno.integrations.commands.AnalysisType;
import com.zendeno.integrations.commands.ShowAnalysisCommand;
import com.zendeno.integrations.data.MethodDescriptor;
import com.zendeno.integrations.data.MethodNode;
import com.zendeno.standin.StandInAgentFixture;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The window's call graph view (under a display), on a JVM the test starts with the agent stand-in:
 * opened through its wizard for a method, grown by a step, refreshed, and the wizard finished with
 * no method chosen.
 */
class CallGraphJobsTest {
    private static FrontendController frame;
    private Process jvm;
    private CallGraphView2 view;

    @BeforeAll
    static void startWindow() throws Exception {
        frame = StandInAgentFixture.openWindow(Files.createTempDirectory("zendeno-graph").toFile());
    }

    @AfterAll
    static void closeWindow() throws Exception {
        StandInAgentFixture.closeWindow(frame);
    }

    /** Attaches to a new JVM and shows the call graph view as the IDE asks for it. */
    @BeforeEach
    void attach() throws Exception {
        jvm = StandInAgentFixture.startJvm();
        StandInAgentFixture.attach(frame, jvm);
        EventQueue.invokeAndWait(() -> {
            frame.getViewHost().getViewContainer().showView(CallGraphView2.class);
            view = (CallGraphView2) frame.getViewManager().getSelectedComponent();
        });
    }

    @AfterEach
    void detach() throws Exception {
        StandInAgentFixture.endSession(frame);
        StandInAgentFixture.stop(jvm);
    }

    private static CallGraphWizard wizard() {
        for (Window window : Window.getWindows()) {
            if (window instanceof CallGraphWizard && window.isVisible()) {
                return (CallGraphWizard) window;
            }
        }
        return null;
    }

    private static boolean isMain(MethodNode<MethodInfo> node) {
        return node.getMethod().getClassName().endsWith("ProfiledProgram") && node.getMethod().getMethodName().equals("main");
    }

    /** The nodes shown, as "method name value". */
    private List<String> shown() {
        List<String> nodes = new ArrayList<>();
        for (MethodNode<MethodInfo> node : view.graphPanel.getSelectedNodes()) {
            nodes.add(node.getMethod().getMethodName() + " " + node.getValue());
        }
        return nodes;
    }

    /** Goes through the wizard from the view's button, choosing the profiled program's main if asked. */
    private void createGraph(boolean chooseMain) throws Exception {
        EventQueue.invokeLater(() -> view.getRecordButton().actionPerformed(null));
        waitFor("wizard", () -> wizard() != null);
        EventQueue.invokeAndWait(() -> wizard().next());
        // the graph of the method step is calculated once the wizard's cursor is back
        waitFor("method step", () -> wizard().getCursor().getType() == Cursor.DEFAULT_CURSOR);
        EventQueue.invokeAndWait(() -> {
            MethodPanel panel = wizard().getMethodPanel();
            for (int i = 0; i < panel.getList().getModel().getSize(); i++) {
                if (chooseMain && isMain(panel.getList().getModel().getElementAt(i))) {
                    panel.getList().addSelectionInterval(i, i);
                }
            }
            wizard().finish();
        });
        waitFor("graph", () -> "graph".equals(view.getCurrentCard()));
    }

    @Test
    void graphOpenedThroughWizardGrownAndRefreshed() throws Exception {
        // the call tree recorded by the CPU recording button of the window
        EventQueue.invokeAndWait(() -> ((AbstractButton) frame.getRecordingControls().getComponent(0)).doClick());
        Thread.sleep(1500);
        createGraph(true);
        assertEquals(1, shown().size());
        assertTrue(shown().get(0).startsWith("main "));
        long recorded = view.graphPanel.getSelectedNodes().get(0).getValue();

        // grown by a step: the methods that main calls, such as Thread.sleep
        long mainId = view.graphPanel.getSelectedNodes().get(0).getMethod().getId();
        EventQueue.invokeAndWait(() -> view.graphPanel.expand(mainId));
        assertTrue(shown().stream().anyMatch(node -> node.startsWith("sleep ")), shown().toString());

        // the IDE's request for the method selects it in the graph
        EventQueue.invokeAndWait(() -> frame.getViewHost().getView(CallGraphHost.class).getCallGraph().showAnalysis(
                new ShowAnalysisCommand(null, AnalysisType.METHOD, new MethodDescriptor(mainId, "main", "", null))));
        assertEquals(mainId, view.graphPanel.getSelectedMethod().getId());

        // refreshed with the data recorded since: the new graph replaces the shown one
        Thread.sleep(300);
        createGraph(true);
        waitFor("refreshed graph", () -> shown().size() == 1 && view.graphPanel.getSelectedNodes().get(0).getValue() > recorded);
    }

    @Test
    void wizardFinishedWithNoMethodChosenOpensAnEmptyGraph() throws Exception {
        createGraph(false);
        assertTrue(shown().isEmpty());
        assertTrue(view.getStopButton().isEnabled());
    }
}

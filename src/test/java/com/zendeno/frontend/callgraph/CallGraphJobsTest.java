package com.zendeno.frontend.callgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.config.Session;
import com.zendeno.core.analysis.filter.CoreThreadStatus;
import com.zendeno.core.calltree.CallTreeRoot;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.ClassKind;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.core.comm.Connection;
import com.zendeno.core.comm.data.CpuTreeUpdateData;
import com.zendeno.core.comm.event.UpdateEvent;
import com.zendeno.core.comm.event.UpdateListener;
import com.zendeno.core.comm.request.RecordingSettings;
import com.zendeno.core.commands.request.InstrumentationMode;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.data.CpuManager;
import com.zendeno.frontend.hotspot.RemoveConfig;
import com.zendeno.frontend.ui.common.selection.Selection;
import com.zendeno.frontend.views.CpuSession;
import com.zendeno.integrations.data.MethodNode;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractAction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The call graph view (under a display), on CPU trees that the agent's connection answers with:
 * opened through its wizard for a method, grown by a step, refreshed, and the wizard finished with
 * no method chosen.
 */
class CallGraphJobsTest {
    /** The callees of each method id that the next tree is made of, main (1) at the top. */
    private final Map<Long, long[]> calls = new HashMap<>();
    private FrontendController frontend;
    private CallGraphView2 view;

    private CallNode node(long id, long value) {
        Map<Long, MethodInfo> methods = frontend.getViewHost().getMethodInfos();
        if (!methods.containsKey(id)) {
            ClassInfo classInfo = new ClassInfo(id, "com.example.C" + id, 1, null, ClassKind.CLASS, false);
            methods.put(id, new MethodInfo(id, classInfo, "m" + id, "()V", 1));
        }
        CallNode node = new CallNode(id, (short) -1);
        node.addValueAndCount(value, 1);
        long[] callees = calls.getOrDefault(id, new long[0]);
        for (long callee : callees) {
            node.addChild(node(callee, value / 2));
        }
        return node;
    }

    private CallTreeRoot tree() {
        CallTreeRoot root = new CallTreeRoot();
        root.addChild(node(1, 100));
        return root;
    }

    /** The session's connection: it answers each CPU tree request with the current tree. */
    private Connection connection() {
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "sendCommand":
                            if (args.length == 3) {
                                ((UpdateListener) args[2]).updateReceived(new UpdateEvent(proxy,
                                        UpdateEvent.Type.DATA_AVAILABLE, new CpuTreeUpdateData(tree())));
                            }
                            return 1;
                        case "getRecordingSettings":
                            return new RecordingSettings(true, false);
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? false : type == int.class ? 0 : type == long.class ? 0L : null;
                    }
                });
    }

    @BeforeEach
    void start() throws Exception {
        calls.put(1L, new long[] {2});
        calls.put(2L, new long[] {3, 4});
        FrontendApplication.getInstance().setHeadless(true);
        CpuManager cpuManager = new CpuManager(this::connection, InstrumentationMode.SAMPLING);
        EventQueue.invokeAndWait(() -> {
            frontend = new FrontendController(new Session()) {
                @Override
                public CpuManager getCpuManager() {
                    return cpuManager;
                }
            };
            view = new CallGraphView2(new CpuSession(frontend.getWindow(), frontend.getViewHost(), new AbstractAction("Record CPU") {
                public void actionPerformed(ActionEvent e) {
                }
            }));
            view.create();
        });
    }

    @AfterEach
    void end() throws Exception {
        EventQueue.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
        FrontendApplication.getInstance().setHeadless(false);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            boolean[] met = new boolean[1];
            EventQueue.invokeAndWait(() -> met[0] = condition.getAsBoolean());
            if (met[0]) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static CallGraphWizard wizard() {
        for (Window window : Window.getWindows()) {
            if (window instanceof CallGraphWizard && window.isVisible()) {
                return (CallGraphWizard) window;
            }
        }
        return null;
    }

    private List<Long> shownIds() {
        List<Long> ids = new ArrayList<>();
        for (MethodNode<MethodInfo> node : view.graphPanel.getSelectedNodes()) {
            ids.add(node.getMethod().getId());
        }
        return ids;
    }

    /** Goes through the wizard, choosing the methods with these ids as first nodes. */
    private void createGraph(long... chosen) throws Exception {
        EventQueue.invokeLater(() -> view.performCreate());
        waitFor(() -> wizard() != null);
        EventQueue.invokeAndWait(() -> wizard().next());
        waitFor(() -> wizard().getMethodPanel().getList().getModel().getSize() > 0);
        EventQueue.invokeAndWait(() -> {
            MethodPanel panel = wizard().getMethodPanel();
            for (int i = 0; i < panel.getList().getModel().getSize(); i++) {
                for (long id : chosen) {
                    if (panel.getList().getModel().getElementAt(i).getMethod().getId() == id) {
                        panel.getList().addSelectionInterval(i, i);
                    }
                }
            }
            wizard().finish();
        });
        waitFor(() -> "graph".equals(view.getCurrentCard()));
    }

    @Test
    void graphOpenedThroughWizardGrownAndRefreshed() throws Exception {
        createGraph(2);
        assertEquals(List.of(2L), shownIds());

        // grown by a step: the methods that m2 calls
        EventQueue.invokeAndWait(() -> view.graphPanel.expand(2));
        assertEquals(Set.of(2L, 3L, 4L), new HashSet<>(shownIds()));

        // refreshed with the data recorded since: m3 now calls m5
        calls.put(3L, new long[] {5});
        EventQueue.invokeAndWait(() -> view.startCalculation(2L, Selection.NONE, null, GroupingMode.METHOD,
                CoreThreadStatus.ALL, null, new RemoveConfig(), null));
        waitFor(() -> "graph".equals(view.getCurrentCard()) && shownIds().equals(List.of(2L)));
        EventQueue.invokeAndWait(() -> {
            view.graphPanel.expand(2);
            view.graphPanel.expand(3);
        });
        assertEquals(Set.of(2L, 3L, 4L, 5L), new HashSet<>(shownIds()));
    }

    @Test
    void wizardFinishedWithNoMethodChosenOpensAnEmptyGraph() throws Exception {
        createGraph();
        assertTrue(shownIds().isEmpty());
        assertTrue(view.getStopButton().isEnabled());
    }
}

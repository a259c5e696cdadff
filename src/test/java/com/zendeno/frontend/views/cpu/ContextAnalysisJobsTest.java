/*
 * Tests CpuViewPanel's analyses against a FrontendController whose session controller is a stub
 * that says it is connected, answers every typed request with one fixed DataResponse and records
 * each request's CommandType. open builds that controller and registers method infos for ids 1 to
 * 3, so the nodes of the fixed tree render as com.example.C<id>.m<id>. Each test runs headless on
 * the event thread, and end disposes the window and restores the headless flag. outgoingCallsOfM2
 * drives the panel: it refreshes, selects m2 under the top node, runs the outgoing calls action
 * and reads the result tree from the tab that is selected afterwards.
 */
package com.zendeno.frontend.views.cpu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zendeno.agent.comm.RequestParameters;
import com.zendeno.config.Session;
import com.zendeno.core.calltree.CallTreeRoot;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.ClassKind;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.data.AllocationUpdateData;
import com.zendeno.core.comm.data.PayloadTreeUpdateData;
import com.zendeno.core.comm.response.DataResponse;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.view.CpuView;
import com.zendeno.frontend.views.ResultPanel;
import com.zendeno.frontend.views.calltree.hotspot.HotSpotNode;
import com.zendeno.frontend.views.calltree.results.ResultView;
import com.zendeno.frontend.views.shared.hotspots.parts.HotSpotTree;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Analyses through the contexts that fetch their own tree (under a display): the allocation call
 * tree, and the payload call tree of a session that records no CPU data. The agent's answer to
 * the context's request is the tree m1 -> m2 -> m3.
 */
class ContextAnalysisJobsTest {
    /**
     * Filled by the stub in open in call order; the tests compare it with the expected list to
     * count how often the context fetched its tree.
     */
    private final List<CommandType> requests = new ArrayList<>();
    private FrontendController frontend;

    /**
     * Each node gets the given value with a count of 1. The same second constructor argument is
     * passed for all three nodes.
     */
    private static CallNode node(long id, long value) {
        CallNode node = new CallNode(id, (short) -1);
        node.addValueAndCount(value, 1);
        return node;
    }

    /**
     * Builds root -> 1 -> 2 -> 3, each id carrying its own value, e.g. tree(20480, 2048, 512)
     * gives m1 20480, m2 2048 and m3 512.
     */
    private static CallTreeRoot tree(long v1, long v2, long v3) {
        CallTreeRoot root = new CallTreeRoot();
        CallNode main = node(1, v1);
        CallNode m2 = node(2, v2);
        root.addChild(main);
        main.addChild(m2);
        m2.addChild(node(3, v3));
        return root;
    }

    /** A window whose session is connected and answers each request with the given data. */
    private void open(DataResponse answer) {
        // Overrides only getSessionController, so the rest of the controller, including its view
        // manager and window, is the real one.
        frontend = new FrontendController(new Session()) {
            private SessionController agent;

            @Override
            public SessionController getSessionController() {
                // Created lazily and kept in the field, so every caller gets the same stub and
                // every request lands in the same list.
                if (agent == null) {
                    agent = new SessionController(this) {
                        @Override
                        public boolean isConnected() {
                            return true;
                        }

                        @Override
                        public <T extends DataResponse> T requestTyped(CommandType type, RequestParameters request, Class<T> responseType) {
                            requests.add(type);
                            // The cast succeeds only if the fixed answer is of the type the caller
                            // asks for, here AllocationUpdateData or PayloadTreeUpdateData;
                            // another type would throw ClassCastException.
                            return responseType.cast(answer);
                        }
                    };
                }
                return agent;
            }
        };
        // Ids 1 to 3 match the node ids built by tree, which is what turns node ids into the names
        // asserted below.
        for (long id = 1; id <= 3; id++) {
            ClassInfo classInfo = new ClassInfo(id, "com.example.C" + id, 1, null, ClassKind.CLASS, false);
            frontend.getViewManager().getMethodInfos().put(id, new MethodInfo(id, classInfo, "m" + id, "()V", 1));
        }
    }

    /** Selects m2 under m1 and calculates its outgoing calls: the rows of the result. */
    private static JTree outgoingCallsOfM2(CpuViewPanel panel) {
        panel.refresh();
        // Needs a refresh that has loaded data: child 0 of the root is the m1 node, and its child
        // 0 is m2.
        DefaultMutableTreeNode top = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) panel.getTree().getModel().getRoot()).getChildAt(0);
        panel.getTree().setSelectionPath(new TreePath(((DefaultMutableTreeNode) top.getChildAt(0)).getPath()));
        panel.getOutgoingCallsAction().actionPerformed(null);
        // Relies on the action having opened and selected the result's tab.
        ResultPanel outgoing = (ResultPanel) panel.getTabs().getSelectedComponent();
        return ((ResultView<?, ?>) outgoing.getHandle().getEntry().getComponent()).getTree();
    }

    @AfterEach
    void end() throws Exception {
        // Disposes on the event thread and waits for it, before the headless flag is reset.
        EventQueue.invokeAndWait(() -> frontend.getWindow().dispose());
        FrontendApplication.getInstance().setHeadless(false);
    }

    @Test
    void outgoingCallsOfTheAllocationTree() throws Exception {
        // Set before the window is built, so the panel is created in headless mode.
        FrontendApplication.getInstance().setHeadless(true);
        EventQueue.invokeAndWait(() -> {
            // m1 allocates 20 kB, 2 kB of them through m2, which allocates 512 bytes through m3
            open(new AllocationUpdateData(tree(20480, 2048, 512)));
            CpuViewPanel panel = new CpuViewPanel(frontend, true);
            panel.refresh();
            JTree tree = panel.getTree();
            Object top = ((DefaultMutableTreeNode) tree.getModel().getRoot()).getChildAt(0);
            JLabel label = (JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, top, false, false, false, 0, false);
            // 20480 bytes render as 20 kB (20480 / 1024 = 20), with the node's single count shown
            // as 1 alloc.
            assertEquals("com.example.C1.m1 - 20 kB, 1 alloc.", label.getText());
            JTree result = outgoingCallsOfM2(panel);
            // in size mode, each method with the bytes it allocates itself
            assertEquals("com.example.C2.m2 - 0 calls, 1536", result.getPathForRow(0).getLastPathComponent().toString());
            assertEquals("com.example.C3.m3 - 1 call, 512", result.getPathForRow(1).getLastPathComponent().toString());
            // Three fetches, which matches this test's refresh, the refresh in outgoingCallsOfM2
            // and the outgoing-calls calculation.
            assertEquals(List.of(CommandType.ALLOCATION_UPDATE, CommandType.ALLOCATION_UPDATE, CommandType.ALLOCATION_UPDATE), requests);
        });
    }

    @Test
    void allocationTreeTotalCountsEachByteOnce() throws Exception {
        FrontendApplication.getInstance().setHeadless(true);
        EventQueue.invokeAndWait(() -> {
            open(new AllocationUpdateData(tree(20480, 2048, 512)));
            CpuViewPanel panel = new CpuViewPanel(frontend, true);
            panel.refresh();
            // m1's 20 kB include what m2 and m3 allocate
            HotSpotNode top = (HotSpotNode) ((DefaultMutableTreeNode) panel.getTree().getModel().getRoot()).getChildAt(0);
            // The total is 20480, not 20480 + 2048 + 512 = 23040, because m1's value already
            // contains its callees' bytes.
            assertEquals(20480, ((HotSpotTree) top.getDataSource()).getTotal());
        });
    }

    @Test
    void outgoingCallsWithoutCpuRecording() throws Exception {
        FrontendApplication.getInstance().setHeadless(true);
        EventQueue.invokeAndWait(() -> {
            // Payload tree with values 100, 80 and 60, answered to the payload call tree request.
            open(new PayloadTreeUpdateData(tree(100, 80, 60)));
            // Goes through the view manager, so the panel tested here is the one the CPU view
            // holds, not one built by the test.
            frontend.getViewManager().select(CpuView.class);
            JTree result = outgoingCallsOfM2(frontend.getViewManager().getView(CpuView.class).getPanel());
            // Unlike the allocation case, m2 keeps its full 80 rather than 80 - 60 = 20, and it
            // shows 1 call.
            assertEquals("com.example.C2.m2 - 1 call, 80", result.getPathForRow(0).getLastPathComponent().toString());
            assertEquals("com.example.C3.m3 - 1 call, 60", result.getPathForRow(1).getLastPathComponent().toString());
            // Two fetches here: the refresh in outgoingCallsOfM2 and the outgoing-calls
            // calculation.
            assertEquals(List.of(CommandType.PAYLOAD_CALLTREE_UPDATE, CommandType.PAYLOAD_CALLTREE_UPDATE), requests);
        });
    }
}

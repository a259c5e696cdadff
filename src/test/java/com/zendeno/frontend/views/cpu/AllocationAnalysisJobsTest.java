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
import com.zendeno.core.comm.response.DataResponse;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.views.ResultPanel;
import com.zendeno.frontend.views.calltree.results.ResultView;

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
 * An analysis of the allocation call tree (under a display): the panel fetches the tree through
 * the allocations context, shows it in bytes, and the outgoing calls of a method are calculated
 * from the tree the context fetches.
 */
class AllocationAnalysisJobsTest {
    private final List<CommandType> requests = new ArrayList<>();
    private FrontendController frontend;

    private static CallNode node(long id, long bytes) {
        CallNode node = new CallNode(id, (short) -1);
        node.addValueAndCount(bytes, 1);
        return node;
    }

    /**
     * What the agent sends for an allocation request: m1 allocates 20 kB, 2 kB of them through m2,
     * which allocates 512 bytes through m3.
     */
    private static CallTreeRoot allocations() {
        CallTreeRoot allocations = new CallTreeRoot();
        CallNode main = node(1, 20480);
        CallNode m2 = node(2, 2048);
        allocations.addChild(main);
        main.addChild(m2);
        m2.addChild(node(3, 512));
        return allocations;
    }

    @AfterEach
    void end() throws Exception {
        EventQueue.invokeAndWait(() -> frontend.getWindow().dispose());
        FrontendApplication.getInstance().setHeadless(false);
    }

    @Test
    void outgoingCallsOfTheAllocationTree() throws Exception {
        FrontendApplication.getInstance().setHeadless(true);
        EventQueue.invokeAndWait(() -> {
            frontend = new FrontendController(new Session()) {
                private SessionController agent;

                @Override
                public SessionController getSessionController() {
                    if (agent == null) {
                        agent = new SessionController(this) {
                            @Override
                            public <T extends DataResponse> T requestTyped(CommandType type, RequestParameters request, Class<T> responseType) {
                                requests.add(type);
                                return responseType.cast(new AllocationUpdateData(allocations()));
                            }
                        };
                    }
                    return agent;
                }
            };
            for (long id = 1; id <= 3; id++) {
                ClassInfo classInfo = new ClassInfo(id, "com.example.C" + id, 1, null, ClassKind.CLASS, false);
                frontend.getViewManager().getMethodInfos().put(id, new MethodInfo(id, classInfo, "m" + id, "()V", 1));
            }
            CpuViewPanel panel = new CpuViewPanel(frontend, true);
            panel.refresh();
            JTree tree = panel.getTree();
            DefaultMutableTreeNode top = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getChildAt(0);
            JLabel label = (JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, top, false, false, false, 0, false);
            assertEquals("com.example.C1.m1 - 20 kB, 1 alloc.", label.getText());

            tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) top.getChildAt(0)).getPath()));
            panel.getOutgoingCallsAction().actionPerformed(null);
            ResultPanel outgoing = (ResultPanel) panel.getTabs().getSelectedComponent();
            JTree result = ((ResultView<?, ?>) outgoing.getHandle().getEntry().getComponent()).getTree();
            // in size mode, each method with the bytes it allocates itself
            assertEquals("com.example.C2.m2 - 0 calls, 1536", result.getPathForRow(0).getLastPathComponent().toString());
            assertEquals("com.example.C3.m3 - 1 call, 512", result.getPathForRow(1).getLastPathComponent().toString());
            assertEquals(List.of(CommandType.ALLOCATION_UPDATE, CommandType.ALLOCATION_UPDATE), requests);
        });
    }
}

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
import com.zendeno.core.comm.data.PayloadTreeUpdateData;
import com.zendeno.core.comm.response.DataResponse;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.view.CpuView;
import com.zendeno.frontend.views.ResultPanel;
import com.zendeno.frontend.views.calltree.results.ResultView;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * An analysis in the CPU view of a session that records no CPU data (under a display): the view's
 * call tree is the payload tree that the context without CPU recording fetches, and the outgoing
 * calls of a method are calculated from it, with no times.
 */
class NoCpuAnalysisJobsTest {
    private final List<CommandType> requests = new ArrayList<>();
    private FrontendController frontend;

    private static CallNode node(long id, long value) {
        CallNode node = new CallNode(id, (short) -1);
        node.addValueAndCount(value, 1);
        return node;
    }

    /**
     * What the agent sends for a payload call tree: m1 calls m2, which calls m3.
     */
    private static CallTreeRoot payloads() {
        CallTreeRoot payloads = new CallTreeRoot();
        CallNode main = node(1, 100);
        CallNode m2 = node(2, 80);
        payloads.addChild(main);
        main.addChild(m2);
        m2.addChild(node(3, 60));
        return payloads;
    }

    @AfterEach
    void end() throws Exception {
        EventQueue.invokeAndWait(() -> frontend.getWindow().dispose());
        FrontendApplication.getInstance().setHeadless(false);
    }

    @Test
    void outgoingCallsWithoutCpuRecording() throws Exception {
        FrontendApplication.getInstance().setHeadless(true);
        EventQueue.invokeAndWait(() -> {
            frontend = new FrontendController(new Session()) {
                private SessionController agent;

                @Override
                public SessionController getSessionController() {
                    if (agent == null) {
                        agent = new SessionController(this) {
                            @Override
                            public boolean isConnected() {
                                return true;
                            }

                            @Override
                            public <T extends DataResponse> T requestTyped(CommandType type, RequestParameters request, Class<T> responseType) {
                                requests.add(type);
                                return responseType.cast(new PayloadTreeUpdateData(payloads()));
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
            frontend.getViewManager().select(CpuView.class);
            CpuViewPanel panel = frontend.getViewManager().getView(CpuView.class).getPanel();
            panel.refresh();
            DefaultMutableTreeNode top = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) panel.getTree().getModel().getRoot()).getChildAt(0);

            panel.getTree().setSelectionPath(new TreePath(((DefaultMutableTreeNode) top.getChildAt(0)).getPath()));
            panel.getOutgoingCallsAction().actionPerformed(null);
            ResultPanel outgoing = (ResultPanel) panel.getTabs().getSelectedComponent();
            JTree result = ((ResultView<?, ?>) outgoing.getHandle().getEntry().getComponent()).getTree();
            assertEquals("com.example.C2.m2 - 1 call, 80", result.getPathForRow(0).getLastPathComponent().toString());
            assertEquals("com.example.C3.m3 - 1 call, 60", result.getPathForRow(1).getLastPathComponent().toString());
            assertEquals(List.of(CommandType.PAYLOAD_CALLTREE_UPDATE, CommandType.PAYLOAD_CALLTREE_UPDATE), requests);
        });
    }
}

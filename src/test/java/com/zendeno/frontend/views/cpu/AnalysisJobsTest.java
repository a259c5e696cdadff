/*
 * Drives the CPU view's analysis actions over a call tree built in memory, in a headless
 * FrontendController whose CallTreeSource returns the test's root. start() builds the tree and the
 * panel; each test then runs wholly on the event thread, clicking buttons found by their action
 * names through button() and reading result trees row by row through labels(). Tabs are counted as
 * the call tree tab plus one per open analysis, which is how pinning, replacing and closing are
 * checked.
 */
package com.zendeno.frontend.views.cpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.config.Session;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.ClassKind;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.views.ResultPanel;
import com.zendeno.frontend.views.calltree.CallTreeSource;
import com.zendeno.frontend.views.calltree.hotspot.HotSpotNode;
import com.zendeno.frontend.views.calltree.results.ResultView;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Analyses opened from the call tree of the CPU view (under a display): outgoing calls calculated,
 * recursions collapsed, the result pinned, reloaded, closed, and the return to the call tree.
 */
class AnalysisJobsTest {
    /**
     * Copied into the view manager in start() so that result labels can name the methods.
     */
    private final Map<Long, MethodInfo> methods = new HashMap<>();
    private CallNode root;
    private FrontendController frontend;
    private CpuViewPanel panel;

    /**
     * Registers a MethodInfo once per id, so the two m2 nodes share one method, but returns a new
     * CallNode on each call with the given value and a count of one.
     */
    private CallNode node(long id, long value) {
        if (!methods.containsKey(id)) {
            ClassInfo classInfo = new ClassInfo(id, "com.example.C" + id, 1, null, ClassKind.CLASS, false);
            methods.put(id, new MethodInfo(id, classInfo, "m" + id, "()V", 1));
        }
        CallNode node = new CallNode(id, (short) -1);
        node.addValueAndCount(value, 1);
        return node;
    }

    /**
     * main(1) calls m2, which calls m3, which calls m2 again (a recursion), which calls m4.
     */
    @BeforeEach
    void start() throws Exception {
        root = new CallNode(0L, (short) -1);
        CallNode main = node(1, 100);
        CallNode a = node(2, 80);
        CallNode b = node(3, 60);
        // A separate node for the same method id 2, below m3, makes the recursion.
        CallNode again = node(2, 40);
        root.addChild(main);
        main.addChild(a);
        a.addChild(b);
        b.addChild(again);
        again.addChild(node(4, 30));
        // Set before the controller is built, and turned back in end().
        FrontendApplication.getInstance().setHeadless(true);
        // Returns the field, so values added to the tree later are what a reload sees; refresh
        // does nothing.
        CallTreeSource source = new CallTreeSource() {
            public CallNode getRoot() {
                return root;
            }

            public void refresh() {
            }
        };
        // The controller and panel are Swing components, so they are created on the event thread.
        EventQueue.invokeAndWait(() -> {
            frontend = new FrontendController(new Session()) {
                @Override
                public CallTreeSource getCallTreeSource() {
                    return source;
                }
            };
            frontend.getViewManager().getMethodInfos().putAll(methods);
            panel = new CpuViewPanel(frontend);
            // Builds the panel's tree from the source.
            panel.refresh();
        });
    }

    @AfterEach
    void end() throws Exception {
        EventQueue.invokeAndWait(() -> frontend.getWindow().dispose());
        FrontendApplication.getInstance().setHeadless(false);
    }

    /**
     * Walks down from the tree root, taking at each level the first child whose call node has the
     * next key; select(1, 2) ends on main's m2 child. A key with no match leaves the walk where it
     * is, and that node is selected.
     */
    private void select(long... ids) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) panel.getTree().getModel().getRoot();
        for (long id : ids) {
            for (int i = 0; i < node.getChildCount(); i++) {
                HotSpotNode child = (HotSpotNode) node.getChildAt(i);
                if (child.getCallNode().getKey() == id) {
                    node = child;
                    break;
                }
            }
        }
        panel.getTree().setSelectionPath(new TreePath(node.getPath()));
    }

    /**
     * Only visible rows are read, so children of collapsed rows are not included.
     */
    private static List<String> labels(ResultPanel window) {
        JTree tree = ((ResultView<?, ?>) window.getHandle().getEntry().getComponent()).getTree();
        List<String> labels = new ArrayList<>();
        for (int row = 0; row < tree.getRowCount(); row++) {
            labels.add(tree.getPathForRow(row).getLastPathComponent().toString());
        }
        return labels;
    }

    /**
     * Depth-first over the component tree, matching a button by its action's NAME; the first match
     * wins and null means none was found.
     */
    private static AbstractButton button(Container container, String name) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && ((AbstractButton) c).getAction() != null
                    && name.equals(((AbstractButton) c).getAction().getValue(javax.swing.Action.NAME))) {
                return (AbstractButton) c;
            }
            if (c instanceof Container) {
                AbstractButton found = button((Container) c, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void analysesOpenedPinnedReloadedClosedAndReturned() throws Exception {
        EventQueue.invokeAndWait(() -> {
            // The action stays disabled until a node is selected.
            assertFalse(panel.getOutgoingCallsAction().isEnabled());
            select(1, 2);
            assertTrue(panel.getOutgoingCallsAction().isEnabled());

            button(panel, "Calculate Cumulated Outgoing Calls").doClick();
            ResultPanel outgoing = (ResultPanel) panel.getTabs().getSelectedComponent();
            assertEquals("Calculate Cumulated Outgoing Calls", outgoing.getTitle());
            // m2 with its 80 and m3 with its 60, one call each.
            assertEquals("com.example.C2.m2 - 1 call, 80 \u00b5s", labels(outgoing).get(0));
            assertEquals("com.example.C3.m3 - 1 call, 60 \u00b5s", labels(outgoing).get(1));

            button(panel, "Collapse Recursions").doClick();
            ResultPanel collapsed = (ResultPanel) panel.getTabs().getSelectedComponent();
            // Call tree, outgoing calls and the collapsed view make three tabs.
            assertEquals(3, panel.getTabs().getTabCount());
            // Both m2 calls are merged into one row with a count of two.
            assertEquals("com.example.C2.m2 - 2 calls, 80 \u00b5s", labels(collapsed).get(1));

            // pinned, the window stays when the recursions are collapsed again
            button(collapsed, "Pin View").doClick();
            assertTrue(collapsed.getHandle().getEntry().isPinned());
            select(1, 2);
            button(panel, "Collapse Recursions").doClick();
            ResultPanel second = (ResultPanel) panel.getTabs().getSelectedComponent();
            assertNotSame(collapsed, second);
            // The pinned view stays and a new one is added: four tabs.
            assertEquals(4, panel.getTabs().getTabCount());
            // an unpinned one is replaced
            select(1, 2);
            button(panel, "Collapse Recursions").doClick();
            // The unpinned view from the step before is replaced, so the count stays at four.
            assertEquals(4, panel.getTabs().getTabCount());

            // reloaded with the data the tree has now
            root.getChild(0).getChild(0).getChild(0).addValueAndCount(10, 1);
            button(outgoing, "Reload analysis").doClick();
            assertEquals("com.example.C3.m3 - 2 calls, 70 \u00b5s", labels(outgoing).get(1));

            // back in the call tree with the analysed node selected
            HotSpotNode analysed = (HotSpotNode) outgoing.getHandle().getEntry().getNode();
            // Cleared first, so the check below proves the return made the selection.
            panel.getTree().clearSelection();
            button(outgoing, "Return To Call Tree View").doClick();
            // Tab 0 is the call tree.
            assertEquals(0, panel.getTabs().getSelectedIndex());
            assertSame(analysed, panel.getTree().getSelectionPath().getLastPathComponent());

            button(outgoing, "Close View").doClick();
            // Four tabs less the closed outgoing view leave three.
            assertEquals(3, panel.getTabs().getTabCount());
            // unpinning a pinned view asks to close it; the answer without a window is to proceed
            button(collapsed, "Pin View").doClick();
            // The collapsed view, once unpinned, closes, leaving two.
            assertEquals(2, panel.getTabs().getTabCount());
        });
    }

    @Test
    void collapseRefusedWhileAViewFilterIsSet() throws Exception {
        EventQueue.invokeAndWait(() -> {
            panel.setViewFilter("com.example.");
            select(1, 2);
            button(panel, "Collapse Recursions").doClick();
            // With a filter set no analysis tab opens; the call tree tab is the only one.
            assertEquals(1, panel.getTabs().getTabCount());
        });
    }
}

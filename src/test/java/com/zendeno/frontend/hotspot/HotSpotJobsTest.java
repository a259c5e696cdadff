/*
 * Exercises hot spot view pieces directly, with no frame or running JVM: the options box and its
 * popup, the loading of saved options, the path model and its cell renderer, and the removed-node
 * panel and state. The fields form a shared fixture. method() fills the methods map that the
 * anonymous ViewHost serves, and the HotSpotContext hands out actions whose refresh() only bumps
 * the refreshes counter, so a test can count view refreshes. JUnit makes a new instance for each
 * test method, so the maps and the counter start empty in each test.
 */
package com.zendeno.frontend.hotspot;

import static com.zendeno.standin.StandInAgentFixture.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.CallTree;
import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.ClassKind;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.core.config.calltree.UnprofiledClassesMode;
import com.zendeno.frontend.ViewHost;
import com.zendeno.frontend.common.view.DetailRow;
import com.zendeno.frontend.common.view.ResultView;
import com.zendeno.frontend.views.calltree.hotspot.removal.RemovedNode;
import com.zendeno.frontend.views.calltree.hotspot.toolbar.HotSpotActions;
import com.zendeno.frontend.views.calltree.hotspot.toolbar.ToolbarButtons;

import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

/**
 * The hot spot options changed through their popup, and the path of a hot spot shown in its list.
 */
class HotSpotJobsTest {
    /**
     * Filled by method(); the host hands out this same map, so methods added after the host is
     * made can still be looked up, as the renderer does.
     */
    private final Map<Long, MethodInfo> methods = new HashMap<>();
    /**
     * Stays empty except where a test puts a class in it, as the path test does for the leaf only.
     */
    private final Map<Long, ClassInfo> classes = new HashMap<>();
    /**
     * Incremented by every refresh() on actions from the context; the state test reads it to see
     * which setters refresh and how often.
     */
    private final AtomicInteger refreshes = new AtomicInteger();

    /**
     * Serves only the method and class lookups; getView gives null for any type asked.
     */
    private final ViewHost host = new ViewHost() {
        public Map<Long, MethodInfo> getMethodInfos() {
            return methods;
        }

        public Map<Long, ClassInfo> getClassInfos() {
            return classes;
        }

        public <T> T getView(Class<T> type) {
            return null;
        }
    };

    /**
     * Grouping is fixed to METHOD, and there is no result view behind it.
     */
    private final HotSpotContext context = new HotSpotContext() {
        public ViewHost getViewHost() {
            return host;
        }

        public GroupingMode getGroupingMode() {
            return GroupingMode.METHOD;
        }

        public ResultView<?> getView() {
            return null;
        }

        // A new HotSpotActions on each call, but every one counts into the same refreshes field,
        // so the count does not depend on which instance the code under test keeps.
        public HotSpotActions getActions() {
            return new HotSpotActions(() -> true) {
                @Override
                public void refresh() {
                    refreshes.incrementAndGet();
                }
            };
        }
    };

    /**
     * Registers a method whose class carries the same id and the first ClassKind constant, and
     * returns an unattached node keyed by that id; the caller links it into a tree.
     */
    private CallNode method(long id, String className, String name) {
        ClassInfo classInfo = new ClassInfo(id, className, 1, null, ClassKind.values()[0], false);
        methods.put(id, new MethodInfo(id, classInfo, name, "()V", 1));
        return new CallNode(id, (short) -1);
    }

    @Test
    void optionsChangedThroughThePopup() {
        HotSpotOptionsBox box = new HotSpotOptionsBox(HotSpotMetric.TIMES);
        // A new box starts at the plain option for the metric it is given.
        assertEquals(new HotSpotOption(HotSpotMetric.TIMES), box.getOption());
        AtomicInteger actions = new AtomicInteger();
        box.addActionListener(e -> actions.incrementAndGet());

        // Each call builds a fresh popup; find picks a radio button by its label.
        Container popup = box.createPopupComponent();
        find(popup, JRadioButton.class, "Total times").doClick();
        find(popup, JRadioButton.class, "Add to calling class").doClick();

        assertEquals(new HotSpotOption(SummationMode.TOTAL, UnprofiledClassesMode.ADD_TO_CALLING_CLASS, HotSpotMetric.TIMES), box.getOption());
        // Each click fires at least one action event, so only a lower bound is checked.
        assertTrue(actions.get() >= 2);
        assertEquals("Total times, only profiled", box.getOption().toString());
        assertEquals("Total time", box.getSummaryText());
        List<DetailRow> rows = new ArrayList<>();
        // The unprofiled-classes choice is the second detail row.
        box.addDetails(rows);
        assertEquals("Add to calling class", rows.get(1).getValue());

        // a popup opened later starts from the current option
        Container second = box.createPopupComponent();
        assertTrue(find(second, JRadioButton.class, "Total times").isSelected());
    }

    @Test
    void unknownSavedOptionIsRejected() {
        HotSpotOptionsBox box = new HotSpotOptionsBox(HotSpotMetric.ALLOCATIONS);
        Properties saved = new Properties();
        // "average" is not a known summation value, so the whole load is refused and the option
        // keeps its SELF summation.
        saved.setProperty("valuesummation", "average");
        saved.setProperty("unprofiledclasses", "calling");
        assertFalse(box.loadProperties(saved));
        assertEquals(SummationMode.SELF, box.getOption().getSummation());

        // With a known summation and the unprofiled mode given under the filteredclasses key, the
        // load succeeds; the metric stays the one passed to the constructor.
        saved.setProperty("valuesummation", "total");
        saved.remove("unprofiledclasses");
        saved.setProperty("filteredclasses", "calling");
        assertTrue(box.loadProperties(saved));
        assertEquals(new HotSpotOption(SummationMode.TOTAL, UnprofiledClassesMode.ADD_TO_CALLING_CLASS, HotSpotMetric.ALLOCATIONS), box.getOption());
    }

    @Test
    void pathShownWithTheLastNodesAndRendered() {
        // Builds the chain root, 1, 2, ..., 6, one level per id, each node the only child of the
        // one before.
        CallNode root = new CallNode(0L, (short) -1);
        CallNode parent = root;
        for (long id = 1; id <= 6; id++) {
            CallNode child = method(id, "com.example.C" + id, "m" + id);
            parent.addChild(child);
            parent = child;
        }
        // Only the leaf's class is registered.
        classes.put(6L, methods.get(6L).getClassInfo());
        HotSpotPathModel paths = new HotSpotPathModel(new CallTree(root), context);
        DefaultListModel<Object> model = paths.getModel();
        // nodes 1..5 lead on, the leaf 6 is known and left out: one omitted, four shown
        assertEquals(5, model.getSize());
        assertEquals("... 1 more nodes ...", model.get(0));
        // After the marker line, indices 1 to 4 hold nodes 2 to 5 in calling order; node 1 is
        // counted in the marker.
        assertEquals(2L, ((CallNode) model.get(1)).getKey());
        assertEquals(5L, ((CallNode) model.get(4)).getKey());

        HotSpotCellRenderer renderer = new HotSpotCellRenderer(new HotSpotRenderContext() {
            public HotSpotContext getContext() {
                return context;
            }

            public boolean isHighlighted() {
                return false;
            }
        });
        JList<Object> list = new JList<>(model);
        // The cell text is class name, a dot, method name and signature: com.example.C2 + . + m2 +
        // ()V.
        JLabel cell = (JLabel) renderer.getListCellRendererComponent(list, model.get(1), 1, false, false);
        assertEquals("com.example.C2.m2()V", cell.getText());

        // A tree holding only its root has no path, so the model holds a single text line.
        CallNode lone = new CallNode(0L, (short) -1);
        assertEquals("top level of the call tree", new HotSpotPathModel(new CallTree(lone), context).getModel().get(0));
    }

    @Test
    void removedNodesCountedAndStateChangesRefreshTheView() {
        RemovalDisplayPanel panel = new RemovalDisplayPanel(new ToolbarButtons(new AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
            }
        }), true);
        // Two removed nodes give the count text; an empty RemoveConfig hides the panel again.
        RemoveConfig config = new RemoveConfig(List.of(new RemovedNode(new FrameKey(1L, (short) -1), "A.a"),
                new RemovedNode(new FrameKey(2L, (short) -1), "B.b")));
        panel.update(config, GroupingMode.METHOD);
        assertTrue(panel.isVisible());
        assertEquals("2 removed nodes", panel.getLabel().getText());
        panel.update(new RemoveConfig(), GroupingMode.METHOD);
        assertFalse(panel.isVisible());
        List<DetailRow> rows = new ArrayList<>();
        // The first detail row lists the removed names as HTML, in the order of the config.
        RemovalDisplayPanel.addRemovedSection(rows, config);
        assertEquals("<ul><li>A.a</li><li>B.b</li></ul>", rows.get(0).getValue());

        HotSpotEditor editor = new HotSpotEditor(context);
        HotSpotState state = new HotSpotState();
        // Setting an equal node list a second time does not refresh, so the two calls leave the
        // counter at one.
        state.setNodes(List.of(new FrameKey(1L, (short) -1)), editor);
        state.setNodes(List.of(new FrameKey(1L, (short) -1)), editor);
        assertEquals(1, refreshes.get());
        assertEquals(List.of(new FrameKey(1L, (short) -1)), state.getNodes());
        // Changing the remove config refreshes once more; its removal settings are the frame keys
        // of the removed nodes, in order.
        state.setRemoveConfig(config, editor);
        assertEquals(2, refreshes.get());
        assertEquals(List.of(new FrameKey(1L, (short) -1), new FrameKey(2L, (short) -1)), state.getRemoveConfig().getRemovalSettings());
    }
}

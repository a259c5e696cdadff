/*
 * Draws a growing subset of a CallGraphView as boxes in rows. The shown set, with each id's row in
 * depths, is the state. refresh and clear empty it, and addMethods puts nodes in row 0. expand
 * adds the callees of a shown node one row below it, keeping the calls whose value reaches the
 * threshold percentage of the largest node value. Every paint computes each box anew into bounds,
 * which mouse clicks and the preferred size then read. The monitor of shown guards graph, shown
 * and depths in each method that changes them.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.analysis.filter.CoreThreadStatus;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.hotspot.RemoveConfig;
import com.zendeno.frontend.views.cpu.CallGraphContext;
import com.zendeno.integrations.data.MethodEdge;
import com.zendeno.integrations.data.MethodNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * The graph card of the call graph view. It shows a part of the calculated graph: the nodes added
 * so far and the calls between them. A double click on a node grows the graph by a step, adding
 * the methods that the node calls; calls below the threshold are left out.
 */
class GraphPanel extends JPanel {
    /**
     * Pixel sizes: box height, vertical space between rows, and horizontal space between boxes,
     * which also serves as the top and left margin; row d starts at y = 20 + d * 64, so the rows
     * start at 20, 84 and 148.
     */
    private static final int NODE_HEIGHT = 24;
    private static final int ROW_GAP = 40;
    private static final int COLUMN_GAP = 20;

    private final CallGraphView2 view;
    private final OptionActions optionActions;
    private final Canvas canvas = new Canvas();
    private final JLabel details = new JLabel(" ");
    /** The ids of the methods shown, in the order they were added. */
    private final Set<Long> shown = new LinkedHashSet<Long>();
    /**
     * Row of each shown id, 0 for nodes from addMethods; a node keeps the row it got first, even
     * when it is reached again from a deeper node.
     */
    private final Map<Long, Integer> depths = new HashMap<Long, Integer>();
    /**
     * Box of each shown id as of the last paint; hit testing and getPreferredSize both read it, so
     * it lags behind a change until the next paint.
     */
    private final Map<Long, Rectangle> bounds = new HashMap<Long, Rectangle>();
    private CallGraphView graph;
    /**
     * Holds no thread selection or status until the first refresh replaces it.
     */
    private CallGraphContext context = new CallGraphContext(null, null);
    private Long selectedId;
    private boolean showingUnmeasured;
    private boolean showingCumulated;
    /**
     * Share of the largest node value, in percent, that an edge's value needs for expand to add
     * its callee; it affects only later expansions.
     */
    private float threshold;
    private boolean usingMethodArguments;
    private boolean showingCompactFilteredFrames;

    GraphPanel(CallGraphView2 view) {
        super(new BorderLayout());
        this.view = view;
        this.optionActions = new OptionActions();
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(optionActions.getToggleButton());
        add(toolBar, BorderLayout.NORTH);
        add(new JScrollPane(canvas), BorderLayout.CENTER);
        add(details, BorderLayout.SOUTH);
        details.setVisible(false);
        JPopupMenu popup = new JPopupMenu();
        JMenuItem addNodes = new JMenuItem("Add Nodes ...");
        addNodes.addActionListener(e -> view.showAddNodesDialog());
        JMenuItem expand = new JMenuItem("Expand Outgoing Calls");
        // Expands the last selected node; with none selected, the item does nothing.
        expand.addActionListener(e -> {
            if (selectedId != null) {
                expand(selectedId);
            }
        });
        popup.add(expand);
        popup.add(addNodes);
        canvas.setComponentPopupMenu(popup);
    }

    static String label(MethodNode<?> node, boolean cumulated, boolean withArguments) {
        MethodInfo method = (MethodInfo)node.getMethod();
        // Class and method name, plus the signature when arguments are wanted, then the value and
        // count, e.g. "a.B.run - 1500 µs, 1 call", or "3 calls" for a count of 3.
        String name = method.getClassName() + "." + method.getMethodName() + (withArguments ? method.getMethodSignature() : "");
        return name + " - " + (cumulated ? node.getValue() : node.getSelfValue()) + " \u00b5s, " + node.getCount() + (node.getCount() == 1 ? " call" : " calls");
    }

    OptionActions getOptionActions() {
        return optionActions;
    }

    CallGraphContext getContext() {
        return context;
    }

    JComponent getActiveComponent() {
        return canvas;
    }

    /**
     * Takes the new graph with its thread selection and status, and starts over: nothing is shown
     * or selected until addMethods runs.
     */
    void refresh(CallGraphView graph, GroupingMode mode, Object threadSelection, CoreThreadStatus status, List frames, RemoveConfig removeConfig, String filter) {
        synchronized (shown) {
            this.graph = graph;
            this.context = new CallGraphContext(threadSelection, status);
            shown.clear();
            depths.clear();
            selectedId = null;
        }
        canvas.repaint();
    }

    void clear() {
        synchronized (shown) {
            graph = null;
            shown.clear();
            depths.clear();
            selectedId = null;
        }
        canvas.repaint();
    }

    /** Adds the methods with these ids as first nodes; ids not in the graph are skipped. */
    void addMethods(List<Long> ids) {
        synchronized (shown) {
            for (Long id : ids) {
                // An id is added only if the graph has it and isVisible accepts it; putIfAbsent
                // keeps the row of an id already shown, and the set keeps that id at its first
                // place in the order.
                if (graph != null && graph.getNodeMap().containsKey(id) && isVisible(graph.getNodeMap().get(id))) {
                    shown.add(id);
                    depths.putIfAbsent(id, 0);
                }
            }
        }
        relayout();
    }

    /** Grows the graph by a step: adds the methods that this one calls. */
    void expand(long id) {
        synchronized (shown) {
            if (graph == null || !shown.contains(id)) {
                return;
            }
            // total is the largest single node value, not a sum. With threshold 5 and a largest
            // value of 2000, an edge needs a value of at least 100, since 100 * 100 >= 5 * 2000.
            // If every node value is 0, every visible callee passes.
            long total = 0;
            for (MethodNode<MethodInfo> node : graph.getNodes()) {
                total = Math.max(total, node.getValue());
            }
            for (MethodEdge<MethodInfo> edge : graph.getEdges()) {
                MethodNode<MethodInfo> child = edge.getChild();
                if (edge.getParent().getMethod().getId() == id && isVisible(child)
                        && edge.getValue() * 100.0 >= threshold * total) {
                    long childId = child.getMethod().getId();
                    // add returns false for a callee already shown, so its row stays;
                    // depths.get(id) is present because every shown id got a row.
                    if (shown.add(childId)) {
                        depths.put(childId, depths.get(id) + 1);
                    }
                }
            }
        }
        relayout();
    }

    private boolean isVisible(MethodNode<MethodInfo> node) {
        // Nodes with neither time nor calls appear only while unmeasured nodes are shown.
        return showingUnmeasured || node.getValue() > 0 || node.getCount() > 0;
    }

    private void relayout() {
        // revalidate lets the scroll pane take up the new preferred size; the repaint computes the
        // boxes again.
        canvas.revalidate();
        canvas.repaint();
    }

    /** The nodes shown, in the order they were added. */
    List<MethodNode<MethodInfo>> getSelectedNodes() {
        List<MethodNode<MethodInfo>> nodes = new ArrayList<MethodNode<MethodInfo>>();
        synchronized (shown) {
            for (Long id : shown) {
                // A non-empty shown set means graph is set: ids are added only while graph is
                // non-null, and shown is emptied whenever graph is replaced.
                nodes.add(graph.getNodeMap().get(id));
            }
        }
        return nodes;
    }

    /** The selected node's method, or null. */
    FrameKey getSelectedMethod() {
        return selectedId == null ? null : new FrameKey(selectedId, (short)0);
    }

    void selectMethod(long id) {
        // Ids that are not shown are ignored; the details line always uses cumulated values with
        // arguments, whatever the display options.
        if (shown.contains(id)) {
            selectedId = id;
            MethodNode<MethodInfo> node = graph.getNodeMap().get(id);
            details.setText(label(node, true, true));
            canvas.repaint();
        }
    }

    /** The graph is drawn the same in and out of analysis mode. */
    void setAnalysisMode(boolean analysisMode) {
    }

    boolean isShowingUnmeasured() {
        return showingUnmeasured;
    }

    /**
     * The option setters only store the value; the change appears at the next paint, or at once
     * when setRelayoutNeeded(true) follows.
     */
    void setShowingUnmeasured(boolean showingUnmeasured) {
        this.showingUnmeasured = showingUnmeasured;
    }

    boolean isShowingCumulated() {
        return showingCumulated;
    }

    void setShowingCumulated(boolean showingCumulated) {
        this.showingCumulated = showingCumulated;
    }

    float getThreshold() {
        return threshold;
    }

    void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    boolean isUsingMethodArguments() {
        return usingMethodArguments;
    }

    void setUsingMethodArguments(boolean usingMethodArguments) {
        this.usingMethodArguments = usingMethodArguments;
    }

    boolean isShowingCompactFilteredFrames() {
        return showingCompactFilteredFrames;
    }

    void setShowingCompactFilteredFrames(boolean showingCompactFilteredFrames) {
        this.showingCompactFilteredFrames = showingCompactFilteredFrames;
    }

    /** A changed option takes effect when the graph is laid out anew. */
    void setRelayoutNeeded(boolean relayoutNeeded) {
        if (relayoutNeeded) {
            relayout();
        }
    }

    /**
     * The graph's option buttons: the toggle shows the details of the selected node below the graph.
     */
    class OptionActions {
        private final JToggleButton toggleButton = new JToggleButton("Details");

        OptionActions() {
            toggleButton.addActionListener(e -> {
                view.setToggleSelected(toggleButton.isSelected());
                details.setVisible(toggleButton.isSelected());
            });
        }

        JToggleButton getToggleButton() {
            return toggleButton;
        }
    }

    /** Draws the shown nodes row by row, a row for each step from the first nodes, and their calls. */
    private class Canvas extends JComponent {
        Canvas() {
            setBackground(Color.WHITE);
            setOpaque(true);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Uses the boxes of the last paint. Boxes in a row are spaced apart and rows
                    // do not overlap, so a point hits at most one box. On a double click, the
                    // first press already selects the node, and the second press, with a click
                    // count of 2, expands it.
                    for (Map.Entry<Long, Rectangle> entry : bounds.entrySet()) {
                        if (entry.getValue().contains(e.getPoint())) {
                            selectMethod(entry.getKey());
                            if (e.getClickCount() == 2) {
                                expand(entry.getKey());
                            }
                        }
                    }
                }
            });
        }

        @Override
        public Dimension getPreferredSize() {
            // At least 400 by 100, grown to reach past the right and bottom edges of the farthest
            // box by a gap.
            int width = 400;
            int height = 100;
            for (Rectangle rectangle : bounds.values()) {
                width = Math.max(width, rectangle.x + rectangle.width + COLUMN_GAP);
                height = Math.max(height, rectangle.y + rectangle.height + ROW_GAP);
            }
            return new Dimension(width, height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            FontMetrics metrics = g.getFontMetrics();
            Map<Integer, Integer> rowWidths = new HashMap<Integer, Integer>();
            // The layout is computed while painting, so the size is compared before and after;
            // when it changed, revalidate makes the scroll pane take the new size.
            Dimension before = getPreferredSize();
            synchronized (shown) {
                bounds.clear();
                // bounds was cleared first, so with no graph the canvas stays blank and clicks hit
                // nothing.
                if (graph == null) {
                    return;
                }
                // Boxes go from left to right in each row, in the order their ids were added;
                // rowWidths holds each row's next free x, starting at 20. A 100 px label gives a
                // 112 px box at x 20, and the next box in that row starts at 20 + 112 + 20 = 152.
                for (Long id : shown) {
                    int depth = depths.get(id);
                    String text = label(graph.getNodeMap().get(id), showingCumulated, usingMethodArguments);
                    int x = rowWidths.getOrDefault(depth, COLUMN_GAP);
                    // The 12 px leave 6 px on each side, matching the text offset used when
                    // drawing.
                    int width = metrics.stringWidth(text) + 12;
                    bounds.put(id, new Rectangle(x, COLUMN_GAP + depth * (NODE_HEIGHT + ROW_GAP), width, NODE_HEIGHT));
                    rowWidths.put(depth, x + width + COLUMN_GAP);
                }
                if (!getPreferredSize().equals(before)) {
                    revalidate();
                }
                g.setColor(Color.GRAY);
                // Edges are drawn before the boxes, so the boxes cover their ends; only calls
                // between two shown nodes are drawn, from the bottom centre of the caller to the
                // top centre of the callee.
                for (MethodEdge<MethodInfo> edge : graph.getEdges()) {
                    Rectangle from = bounds.get(edge.getParent().getMethod().getId());
                    Rectangle to = bounds.get(edge.getChild().getMethod().getId());
                    if (from != null && to != null) {
                        g.drawLine((int)from.getCenterX(), from.y + from.height, (int)to.getCenterX(), to.y);
                    }
                }
                for (Long id : shown) {
                    Rectangle rectangle = bounds.get(id);
                    // The selected node gets a fill of its own.
                    g.setColor(id.equals(selectedId) ? new Color(0xC8DCFF) : new Color(0xF0F0F0));
                    g.fillRoundRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height, 8, 8);
                    g.setColor(Color.DARK_GRAY);
                    g.drawRoundRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height, 8, 8);
                    g.drawString(label(graph.getNodeMap().get(id), showingCumulated, usingMethodArguments), rectangle.x + 6, rectangle.y + 16);
                }
            }
        }
    }
}

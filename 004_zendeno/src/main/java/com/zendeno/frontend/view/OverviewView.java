/*
 * Builds a state line, a heap line and a counts line above a split pane that holds a thread table
 * and a class table. It then subscribes to telemetry, thread description and all-objects responses
 * and to the session's triggers. Each response comes in through dataReceived and is queued onto
 * the event dispatch thread. There, show writes it into the matching label or table model, and
 * refresh redraws the state line. clear resets the tables and data labels, and the getters read
 * back label text and the first table columns.
 */
package com.zendeno.frontend.view;

import com.zendeno.core.comm.event.DataEvent;
import com.zendeno.core.comm.event.DataListener;
import com.zendeno.core.comm.response.AllObjectsResponse;
import com.zendeno.core.comm.response.ClassInfo;
import com.zendeno.core.comm.response.DataResponse;
import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.comm.response.ThreadDescriptionsResponse;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.SessionController;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The session at a glance: its state, the heap, thread and class counts of the profiled JVM, its
 * threads and the classes on its heap.
 */
public class OverviewView extends AbstractView implements DataListener, TriggerListener {
    /**
     * Only refresh sets this line; the constructor calls refresh once so that the line is filled
     * before any response arrives.
     */
    private final JLabel stateLabel = new JLabel();
    private final JLabel heapLabel = new JLabel("Heap: -");
    private final JLabel countsLabel = new JLabel("Threads: -   Classes: -");
    /**
     * Rows are replaced as a whole by each matching response, and column 0 holds the names that
     * column() reads back.
     */
    private final DefaultTableModel threadModel = new DefaultTableModel(new Object[] {"Thread", "State"}, 0);
    private final DefaultTableModel classModel = new DefaultTableModel(new Object[] {"Class", "Instances",
            "Bytes"}, 0);

    public OverviewView(FrontendController frame) {
        super(frame);
        JPanel summary = new JPanel(new GridLayout(3, 1));
        summary.add(stateLabel);
        summary.add(heapLabel);
        summary.add(countsLabel);
        add(summary, BorderLayout.NORTH);
        JSplitPane tables = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(new JTable(threadModel)),
                new JScrollPane(new JTable(classModel)));
        // The thread table takes 40% of any extra width on resize, and 350 pixels is only the
        // starting divider position.
        tables.setResizeWeight(0.4);
        tables.setDividerLocation(350);
        add(tables, BorderLayout.CENTER);
        SessionController session = frame.getSessionController();
        session.addDataListener(TelemetryResponse.class, this);
        session.addDataListener(ThreadDescriptionsResponse.class, this);
        session.addDataListener(AllObjectsResponse.class, this);
        session.addListener(this);
        refresh();
    }

    @Override
    public String getTitle() {
        return "Overview";
    }

    @Override
    public boolean acceptsTrigger(String triggerName) {
        // These four triggers are accepted whether or not the tab is showing, unlike views that
        // also test isShowing.
        return triggerName.equals("telemetry") || triggerName.equals("heapUsage") || triggerName.equals("threads")
                || triggerName.equals("allObjects");
    }

    @Override
    public void dataReceived(DataEvent event) {
        DataResponse response = event.getResponse();
        // Labels and table models are touched only on the event dispatch thread, so the update is
        // queued there with the response captured in a local.
        SwingUtilities.invokeLater(() -> show(response));
    }

    private void show(DataResponse response) {
        if (response instanceof TelemetryResponse) {
            TelemetryResponse telemetry = (TelemetryResponse)response;
            heapLabel.setText("Heap: " + mb(telemetry.getHeapUsed()) + " used, " + mb(telemetry.getHeapCommitted())
                    + " committed, " + mb(telemetry.getHeapMax()) + " max");
            countsLabel.setText("Threads: " + telemetry.getThreadCount() + "   Classes: " + telemetry.getClassCount());
        } else if (response instanceof ThreadDescriptionsResponse) {
            // Old rows are dropped first so that a thread gone from the latest list does not stay
            // listed, and an empty list leaves the table empty.
            threadModel.setRowCount(0);
            for (ThreadDescriptionsResponse.ThreadDescription thread : ((ThreadDescriptionsResponse)response)
                    .getThreads()) {
                threadModel.addRow(new Object[] {thread.getName(), thread.getState()});
            }
        } else if (response instanceof AllObjectsResponse) {
            classModel.setRowCount(0);
            for (ClassInfo classInfo : ((AllObjectsResponse)response).getClasses()) {
                classModel.addRow(new Object[] {classInfo.getName(), classInfo.getInstances(), classInfo.getBytes()});
            }
        }
        // Every handled response also redraws the state line, so that line follows connection
        // changes as data arrives.
        refresh();
    }

    private static String mb(long bytes) {
        // Divides by 2^20, so for example 536870912 bytes gives "512.0 MB"; the default locale
        // chooses the decimal mark.
        return String.format("%.1f MB", bytes / 1048576.0);
    }

    @Override
    public void refresh() {
        SessionController session = frame.getSessionController();
        // With no session the name is empty, which gives, for example, "Not connected ()".
        String name = frame.getSession() == null ? "" : frame.getSession().getName();
        // A snapshot path takes the place of the session name and shows only its file name, so
        // "dir/run.snap" gives "run.snap".
        String snapshot = frame.getSnapshotPath() == null ? name : new java.io.File(frame.getSnapshotPath()).getName();
        // Snapshot mode is tested before the connection, so a snapshot is labelled as such
        // whatever isConnected returns.
        stateLabel.setText(session.isSnapshotMode() ? "Snapshot " + snapshot
                : session.isConnected() ? "Connected to " + name : "Not connected (" + name + ")");
    }

    @Override
    public void clear() {
        // The state line is left alone here because refresh recomputes it from the session.
        threadModel.setRowCount(0);
        classModel.setRowCount(0);
        heapLabel.setText("Heap: -");
        countsLabel.setText("Threads: -   Classes: -");
    }

    public String getStateText() {
        return stateLabel.getText();
    }

    public String getHeapText() {
        return heapLabel.getText();
    }

    public List<String> getThreadNames() {
        return column(threadModel);
    }

    public List<String> getClassNames() {
        return column(classModel);
    }

    private static List<String> column(DefaultTableModel model) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            // String.valueOf writes a null cell as "null" rather than failing.
            names.add(String.valueOf(model.getValueAt(i, 0)));
        }
        return names;
    }
}

/*
 * Shows the bookmarks of a BookmarkModel as rows of seconds and description. reload fills the
 * table from the model; every table change afterwards rebuilds the whole bookmark list from the
 * rows and writes it back with setBookmarks. The reloading flag keeps the rows added by reload
 * from being written straight back.
 */
package com.zendeno.frontend.views.common.bookmarks;

import com.zendeno.frontend.views.BookmarkModel;
import com.zendeno.frontend.views.BookmarkModel.Bookmark;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Edits the bookmarks of a session in a table: descriptions are edited in place and rows removed,
 * each edit going straight to the model.
 */
public class BookmarkList extends JPanel {
    private final BookmarkModel model;
    private final DefaultTableModel tableModel = new DefaultTableModel(new Object[] {"Time [s]", "Description"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            // Only descriptions are editable, so the time cells keep the Double that applyChanges
            // casts back.
            return column == 1;
        }
    };
    private final JTable table = new JTable(tableModel);
    private boolean reloading;

    public BookmarkList(BookmarkModel model) {
        super(new BorderLayout());
        this.model = model;
        JButton remove = new JButton("Remove");
        remove.addActionListener(e -> removeSelected());
        JPanel buttons = new JPanel(new BorderLayout());
        buttons.add(remove, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(buttons, BorderLayout.EAST);
        tableModel.addTableModelListener(e -> {
            if (!reloading) {
                applyChanges();
            }
        });
    }

    /**
     * Shows the model's bookmarks.
     */
    public void reload() {
        // setRowCount and each addRow fire table events; the flag makes the listener ignore them.
        reloading = true;
        tableModel.setRowCount(0);
        for (Bookmark bookmark : model.getBookmarks()) {
            tableModel.addRow(new Object[] {bookmark.getTime() / 1000.0, bookmark.getDescription()});
        }
        reloading = false;
    }

    public void applyChanges() {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            // Milliseconds from seconds, e.g. 1.5 gives 1500; rounding undoes the division by
            // 1000.0 done in reload.
            long time = Math.round((Double) tableModel.getValueAt(row, 0) * 1000);
            bookmarks.add(new Bookmark(time, (String) tableModel.getValueAt(row, 1)));
        }
        model.setBookmarks(bookmarks);
    }

    private void removeSelected() {
        int[] rows = table.getSelectedRows();
        // getSelectedRows is ascending, so removing from the last index down keeps the lower
        // indices valid; each removal fires an event and rewrites the model once per row.
        for (int i = rows.length - 1; i >= 0; i--) {
            tableModel.removeRow(rows[i]);
        }
    }
}

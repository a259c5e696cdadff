/*
 * A dialog for editing bookmarks. It lists the bookmarks held by the session's BookmarkModel view
 * and resyncs that list each time the dialog is shown.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.dialogs.base.ViewDialog;
import com.zendeno.frontend.views.BookmarkModel;
import com.zendeno.frontend.views.common.bookmarks.BookmarkList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class BookmarkEditorDialog extends ViewDialog {
    public BookmarkEditorDialog(FrontendController frontend) {
        super(frontend);

        // The list is built and loaded before initDialog runs, because createContent places this
        // same list in the content panel.
        bookmarkList = new BookmarkList(frontend.getViewHost().getView(BookmarkModel.class));
        bookmarkList.reload();
        initDialog();
        // The base dialog's extra panel is hidden, so only the bookmark list is shown.
        getExtraPanel().setVisible(false);
    }

    @Override
	protected String getViewId() {
        return "zendeno.views.common.editBookmarks";
    }

    @Override
	protected String getDialogTitle() {
        return "Edit Bookmarks";
    }

    @Override
	protected JComponent createContent() {
        JPanel content = new JPanel(new MigLayout("insets 0", "[grow]", "[][grow]"));
        content.add(new JLabel("Available bookmarks:"), "wrap");
        content.add(bookmarkList, "grow");
        return content;
    }

    @Override
	protected int getDefaultWidth() {
        return 650;
    }

    @Override
	protected int getDefaultHeight() {
        return 500;
    }

    @Override
	public void setDialogVisible(boolean b) {
        // Showing the dialog reloads the list from the model and applies it before the base class
        // makes the dialog visible. Hiding it leaves the list as it is.
        if (b) {
            bookmarkList.reload();
            bookmarkList.applyChanges();
        }
        super.setDialogVisible(b);
    }

    private static final String VIEW_ID = "zendeno.views.common.editBookmarks";
    private BookmarkList bookmarkList;
}

/*
 * Drives three dialogs of a profiler window on the Swing event thread and checks what each shows
 * and what it leaves behind. Before each test, three methods with ids 1 to 3 (classes
 * com.example.C1 to C3, methods m1 to m3) are built and copied into a new window's method table,
 * so the dialogs can turn ids into readable names. The window is disposed after each test. Modal
 * dialogs are opened through answer, which lets the test thread keep waiting while the clicks run
 * on the event thread.
 */
package com.zendeno.frontend;

import static com.zendeno.standin.StandInAgentFixture.find;
import static com.zendeno.standin.StandInAgentFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zendeno.config.Session;
import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.ClassKind;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.hotspot.SelectTargetDialog;
import com.zendeno.frontend.hotspot.StackTraceDialog;
import com.zendeno.frontend.views.BookmarkModel;
import com.zendeno.frontend.views.BookmarkModel.Bookmark;

import java.awt.EventQueue;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The window's dialogs under a display: stack traces and target windows chosen in their dialogs,
 * and bookmarks edited.
 */
class FrontendDialogsTest {
    /**
     * Method ids mapped to their infos. start fills this map before it builds the window, because
     * window copies the entries once, when the window is built.
     */
    private final Map<Long, MethodInfo> methods = new HashMap<>();
    private BookmarkModel bookmarks;
    private FrontendController frontend;

    /**
     * Builds a window for a session on the given host and copies the test's methods into its view
     * host, so ids in frame keys resolve to class and method names. It is called only from code
     * already running on the event thread.
     */
    private FrontendController window(String host) {
        Session session = new Session();
        session.setHost(host);
        FrontendController window = new FrontendController(session);
        window.getViewHost().getMethodInfos().putAll(methods);
        return window;
    }

    @BeforeEach
    void start() throws Exception {
        // Each id from 1 to 3 gets one class and one method. For example, id 2 gives
        // com.example.C2 with method m2 and signature ()V.
        for (long id = 1; id <= 3; id++) {
            ClassInfo classInfo = new ClassInfo(id, "com.example.C" + id, 1, null, ClassKind.CLASS, false);
            methods.put(id, new MethodInfo(id, classInfo, "m" + id, "()V", 1));
        }
        // invokeAndWait makes sure the window exists, built on the event thread, before the next
        // line reads its bookmark view.
        EventQueue.invokeAndWait(() -> frontend = window("localhost"));
        bookmarks = frontend.getViewHost().getView(BookmarkModel.class);
    }

    @AfterEach
    void end() throws Exception {
        // The window is disposed on the event thread, matching how it was built.
        EventQueue.invokeAndWait(() -> frontend.getWindow().dispose());
    }

    /** Opens a modal dialog, runs the answer once it shows, and waits until it is closed. */
    private static void answer(JDialog dialog, Runnable open, Runnable answer) throws Exception {
        // invokeLater, not invokeAndWait: showing a modal dialog blocks until it closes, so
        // waiting here would stop the test thread before the answer could run.
        EventQueue.invokeLater(open);
        waitFor("shown", dialog::isShowing);
        // The answer runs on the event thread while the modal dialog is up. It must close the
        // dialog, or the wait below times out.
        EventQueue.invokeAndWait(answer);
        waitFor("closed", () -> !dialog.isShowing());
    }

    @Test
    void stackTraceShownAndClosed() throws Exception {
        // A one-element array lets the lambda on the event thread hand the dialog back to the test
        // thread.
        StackTraceDialog[] dialog = new StackTraceDialog[1];
        EventQueue.invokeAndWait(() -> {
            dialog[0] = new StackTraceDialog(frontend, "hot spot");
            dialog[0].showNodes(List.of(new FrameKey(1L, (short) -1), new FrameKey(2L, (short) 12), new FrameKey(3L, (short) -1)), GroupingMode.METHOD);
        });
        // The dialog title is expected with a capital first letter, built from the 'hot spot'
        // argument.
        assertEquals("Hot spot", dialog[0].getTitle());
        JList<?> list = find(dialog[0].getContentPane(), JList.class, null);
        assertEquals(3, list.getModel().getSize());
        assertEquals("com.example.C3.m3()V", list.getModel().getElementAt(0));
        assertEquals("com.example.C2.m2()V:12", list.getModel().getElementAt(1));
        answer(dialog[0], () -> dialog[0].setVisible(true), () -> find(dialog[0].getContentPane(), AbstractButton.class, "Close").doClick());
    }

    @Test
    void targetWindowChosen() throws Exception {
        FrontendController[] other = new FrontendController[1];
        SelectTargetDialog[] dialog = new SelectTargetDialog[1];
        EventQueue.invokeAndWait(() -> {
            // A second window with its own host, offered as the second item. end does not cover
            // it, so it is disposed at the end of this test.
            other[0] = window("otherhost");
            dialog[0] = new SelectTargetDialog(frontend.getWindow());
            dialog[0].setItems(List.of(frontend, other[0]));
        });
        answer(dialog[0], () -> dialog[0].setVisible(true), () -> {
            // Index 1 is the other window, which the dialog should return after OK.
            dialog[0].getList().setSelectedIndex(1);
            find(dialog[0].getContentPane(), AbstractButton.class, "OK").doClick();
        });
        // The selection is read after the dialog has closed. It must hold only the row chosen
        // before OK.
        assertEquals(List.of(other[0]), dialog[0].getSelectedItems());
        EventQueue.invokeAndWait(() -> other[0].getWindow().dispose());
    }

    @Test
    void bookmarksEdited() throws Exception {
        // The bookmarks are given out of time order. The table check below expects row 0 to be the
        // 1000 bookmark named 'first', so the editor lists them by time.
        bookmarks.setBookmarks(List.of(new Bookmark(2000, "second"), new Bookmark(1000, "first")));
        BookmarkEditorDialog[] dialog = new BookmarkEditorDialog[1];
        EventQueue.invokeAndWait(() -> dialog[0] = new BookmarkEditorDialog(frontend));
        answer(dialog[0], () -> dialog[0].setDialogVisible(true), () -> {
            JTable table = find(dialog[0].getContentPane(), JTable.class, null);
            assertEquals("first", table.getValueAt(0, 1));
            // Column 1 holds the description, so this renames the 1000 bookmark to 'start'.
            table.setValueAt("start", 0, 1);
            // Row 1 is the 2000 bookmark, which Remove then deletes.
            table.setRowSelectionInterval(1, 1);
            find(dialog[0].getContentPane(), AbstractButton.class, "Remove").doClick();
            find(dialog[0].getContentPane(), AbstractButton.class, "Close").doClick();
        });
        // One bookmark is left, time 1000, described 'start'. Both the edit and the removal
        // reached the bookmark model once the dialog closed.
        assertEquals(1, bookmarks.getBookmarks().size());
        assertEquals("start", bookmarks.getBookmarks().get(0).getDescription());
        assertEquals(1000, bookmarks.getBookmarks().get(0).getTime());
    }
}

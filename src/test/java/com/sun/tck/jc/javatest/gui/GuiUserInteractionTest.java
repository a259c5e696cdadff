/*
 * Opens GuiUserInteraction's dialogs on a separate asking thread and answers them as an operator
 * would: the test polls Window.getWindows for the showing dialog, works its components on the
 * event thread, then checks the answer the asking thread's Future gives. Each test starts with a
 * card store of two IDs registered with DiscoveryService, which the card-ID dialog offers. A
 * display is needed.
 */
package com.sun.tck.jc.javatest.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.javacard.cjck.I18n;
import com.sun.tck.bvtool.terminal.CardStore;
import com.sun.tck.bvtool.terminal.StatefulCardTerminal;
import com.sun.tck.jc.javatest.services.BVTDiscoveryUtils;
import com.sun.tck.jc.javatest.services.DiscoveryService;
import com.sun.tck.jc.javatest.ui.CancelRunException;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dialogs that GuiUserInteraction opens on the display (Xvfb on a server), answered by code
 * as an operator would.
 */
class GuiUserInteractionTest {

    private static final String FIRST = "8986012345123450050";

    private static final String SECOND = "8986012345123450068";

    @TempDir
    Path dir;

    /**
     * The registered instance is the one the card-ID dialog reads, so it offers exactly FIRST and
     * SECOND.
     */
    @BeforeEach
    void cardStore() throws Exception {
        CardStore store = new CardStore();
        store.setKeyList(Files.writeString(dir.resolve("cards"), FIRST + " 1 4041424344454647 4041424344454647\n"
                + SECOND + " 1 4041424344454647 4041424344454647\n").toString());
        store.init();
        DiscoveryService.getInstance().registerService(BVTDiscoveryUtils.CARD_STORE_SERVICE, store);
    }

    /**
     * The question runs on its own thread because the dialogs block their caller; shutdown after
     * submit lets the thread end when the task does, and the Future carries the result or
     * exception.
     */
    private static <T> Future<T> operatorIsAsked(Callable<T> question) {
        ExecutorService asking = Executors.newSingleThreadExecutor();
        Future<T> answer = asking.submit(question);
        asking.shutdown();
        return answer;
    }

    /**
     * Returns once the asking thread waits in the modal dialog's loop: a dialog shown off the event
     * thread and closed before it waits there is never let go.
     */
    private static Future<String> askForCardID(String terminal) throws Exception {
        AtomicReference<Thread> asking = new AtomicReference<>();
        Future<String> answer = operatorIsAsked(() -> {
            asking.set(Thread.currentThread());
            return GuiUserInteraction.getUserInteraction().showCardIDSelectDialog(terminal);
        });
        // Polls up to 400 times 50 ms, 20 seconds, for a WaitDispatchSupport frame on the asking
        // thread's stack; if it never appears, the method returns anyway and the later steps fail
        // or time out.
        for (int i = 0; i < 400 && (asking.get() == null || Arrays.stream(asking.get().getStackTrace())
                .noneMatch(frame -> frame.getClassName().equals("java.awt.WaitDispatchSupport"))); i++) {
            Thread.sleep(50);
        }
        return answer;
    }

    /**
     * Polls all windows up to 200 times 50 ms, 10 seconds; the casts follow the isInstance check,
     * and fail returns T so its result can be returned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Window> T showing(Class<T> type, Predicate<T> test) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing() && test.test((T) window)) {
                    return (T) window;
                }
            }
            Thread.sleep(50);
        }
        return fail("no " + type.getSimpleName() + " shown");
    }

    @Test
    void cardIDDialogNamesTheTerminalOffersTheStoredIDsAndReturnsTheChosenOne() throws Exception {
        Future<String> answer = askForCardID("2");
        KeysInputDialog dialog = showing(KeysInputDialog.class, d -> true);
        assertEquals("2", dialog.getTitle());
        assertEquals(2, dialog.cardIDBox.getItemCount());
        // Selection and click run together on the event thread, and invokeAndWait holds the test
        // until the dialog has handled them.
        SwingUtilities.invokeAndWait(() -> {
            dialog.cardIDBox.setSelectedItem(SECOND);
            dialog.okButton.doClick();
        });
        assertEquals(SECOND, answer.get(10, TimeUnit.SECONDS));
    }

    @Test
    void insertDialogTellsWhereToInsertAndCancellingTheIdentificationGivesNoTerminal() throws Exception {
        Future<StatefulCardTerminal> answer = operatorIsAsked(
                () -> GuiUserInteraction.getUserInteraction().askForCardInsertion("3", false));
        InsertCardDialog dialog = showing(InsertCardDialog.class, d -> true);
        assertEquals("3", dialog.getTitle());
        assertEquals(I18n.getString("insert.card.message", "3"), dialog.messageLabel.getText());
        SwingUtilities.invokeAndWait(() -> dialog.cancelButton.doClick());
        // Cancelling the identification makes askForCardInsertion return null.
        assertNull(answer.get(10, TimeUnit.SECONDS));
    }

    @Test
    void stoppingTheRunInTheDialogCancelsTheRun() throws Exception {
        Future<String> answer = askForCardID("1");
        KeysInputDialog dialog = showing(KeysInputDialog.class, d -> true);
        // invokeLater, because the click opens a modal confirmation on the event thread;
        // invokeAndWait would hold the test until that confirmation closed, which only the test
        // can do.
        SwingUtilities.invokeLater(() -> dialog.stopButton.doClick());
        // The confirmation is found as a JDialog whose first content component is a JOptionPane.
        JDialog confirm = showing(JDialog.class,
                d -> d.getContentPane().getComponentCount() > 0 && d.getContentPane().getComponent(0) instanceof JOptionPane);
        assertEquals(I18n.getString("stop.run"), confirm.getTitle());
        SwingUtilities.invokeAndWait(
                () -> ((JOptionPane) confirm.getContentPane().getComponent(0)).setValue(JOptionPane.YES_OPTION));
        // The CancelRunException thrown on the asking thread reaches the test wrapped in
        // ExecutionException.
        ExecutionException stopped = assertThrows(ExecutionException.class, () -> answer.get(10, TimeUnit.SECONDS));
        assertInstanceOf(CancelRunException.class, stopped.getCause());
    }
}

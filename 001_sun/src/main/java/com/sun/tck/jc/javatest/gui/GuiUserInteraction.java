package com.sun.tck.jc.javatest.gui;

import com.sun.javacard.cjck.I18n;
import com.sun.tck.bvtool.terminal.CardInsertionObserver;
import com.sun.tck.bvtool.terminal.CardRemovalObserver;
import com.sun.tck.bvtool.terminal.StatefulCardTerminal;
import com.sun.tck.bvtool.terminal.TerminalsPool;
import com.sun.tck.jc.javatest.services.BVTDiscoveryUtils;
import com.sun.tck.jc.javatest.ui.CancelRunException;
import com.sun.tck.jc.javatest.ui.UserInteraction;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;

/**
 * Contains GUI representation of user interaction methods.
 */
public class GuiUserInteraction implements UserInteraction {

    /**
     * Eager singleton; the constructor is private.
     */
    private static GuiUserInteraction instance = new GuiUserInteraction();

    private GuiUserInteraction() {
    }

    public static GuiUserInteraction getUserInteraction() {
        return instance;
    }

    /**
     * Step 1. The method raises a dialog window with a request to insert a new card.
     * Step 2. Adds CardInsertionObserver to each card terminal mentioned in 
     * TerminalsPool. 
     * Step 3. The dialog shows infinitely, until any card terminal detects a card 
     * insertion, or until a user stops the BVT run, or until the operator 
     * cancels the run.
     * Step 4. If the BVT run is stopped, method throws CancelRunException. If the
     * run is cancelled, the method returns null.
     * Step 5. If the card insertion is successful, the method returns the
     * terminal with the inserted card to the caller.
     */
    public StatefulCardTerminal askForCardInsertion(String terminalLabel, 
            boolean replacement) throws CancelRunException {

        StatefulCardTerminal retValue = null;

        //step 1
        final InsertCardDialog dialog = new InsertCardDialog(new javax.swing.JFrame(), true);
        dialog.setTerminalName(terminalLabel);
        dialog.setReplacement(replacement);

        // The dialog is shown on the event thread while this thread polls the flags below.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                dialog.setVisible(true);
            }
        });

        //step 2
        CardInsertionObserver observer = new CardInsertionObserver();
        for (StatefulCardTerminal terminal : TerminalsPool.getAvailableTerminals()) {
            // One observer is registered on every available terminal, so an insertion in any of
            // them ends the wait.
            terminal.addCardPresenceObserver(observer);
        }

        //step 3
        while (!observer.isInserted() && !dialog.isIdentificationCancelled()
                && !dialog.isRunCanceled()) {
            // Polls every 100 ms. An interrupt restores the flag and ends the loop; otherwise it
            // ends only through one of its three conditions.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        dialog.setVisible(false);
        dialog.dispose();

        //remove observer after terminal with inserted card detection
        for (StatefulCardTerminal terminal : TerminalsPool.getAvailableTerminals()) {
            terminal.removeCardPresenceObserver(observer);
        }

        //step 4
        if (dialog.isRunCanceled()) {
            // A stopped run is checked first, so it wins over both an insertion and a cancelled
            // identification.
            throw new CancelRunException(I18n.getString("tests.run.stopped", dialog.getTitle()));
        }

        // Observers are already removed here, so a cancelled identification returns null with the
        // terminals left unobserved.
        if (dialog.isIdentificationCancelled()) {
            return null;
        }

        //step 5
        retValue = observer.getSourceTerminal();

        // This may be any terminal in the pool, not necessarily one tied to terminalLabel.
        return retValue;
    }

    /**
     * Step 1. The method checks if card present in terminal, if so, goes to step 2,
     * otherwise to step 4
     * Step 2. The method raises a dialog window with a request to remove card from 
     * the given terminal. The dialog shows infinitely, until the terminal signalizes 
     * card absence, or until a user stops the BVT run.
     * Step 3. If the user stops the run, method throws CancelRunException.
     * Step 4. Calls askForCardInsertion() method, and according to its return value
     * returns true or false. This will happened only after card removal mentioned 
     * in step 2
     */
    public boolean askForCardReplacement(StatefulCardTerminal terminal)
            throws CancelRunException {

        // step 1
        if (terminal.checkCardPresent()) {

            // step 2
            final RemoveCardDialog removalDialog = new RemoveCardDialog(new JFrame(), true);
            removalDialog.setMessage(I18n.getString("remove.card.message",
                terminal.getLabel()));
            
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    removalDialog.setVisible(true);
                }
            });

            CardRemovalObserver removalObserver = new CardRemovalObserver();
            terminal.addCardPresenceObserver(removalObserver);

            // There is no identification-cancel exit here; only removal, a stopped run or an
            // interrupt ends the wait.
            while (!removalObserver.isRemoved() && !removalDialog.isRunCanceled()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            removalDialog.setVisible(false);
            removalDialog.dispose();

            terminal.removeCardPresenceObserver(removalObserver);

            //step 3
            if (removalDialog.isRunCanceled()) {
                throw new CancelRunException(I18n.getString("tests.run.stopped", removalDialog.getTitle()));
            }
        }
        // Unlike the command-line version, the terminal's label is not cleared before insertion is
        // requested.
        StatefulCardTerminal insertionTerminal = askForCardInsertion(terminal.getLabel(), true);

        //step 4
        if (insertionTerminal == null) {
            // A null result from insertion (identification cancelled) maps to false; a
            // CancelRunException propagates to the caller.
            return false;
        }
        return true;
    }

    public String showCardIDSelectDialog(String terminalLabel) 
            throws CancelRunException {
        
        Set<String> idList = BVTDiscoveryUtils.getCardStore().getCardIDs();
        
        // idList is passed as returned by the card store and may be null or empty.
        KeysInputDialog dialog = new KeysInputDialog(new JFrame(), true, idList);
        dialog.setTerminalName(terminalLabel);
        dialog.setVisible(true);

        if (dialog.isRunCanceled()) {
            throw new CancelRunException(I18n.getString("tests.run.stopped", dialog.getTitle()));
        }

        // The ID is read before dispose.
        String selectedCardID = dialog.getCardID();
        dialog.dispose();
        
        return selectedCardID;
    }

    /**
     * Step 1.Asks user for connection retry, using ExceptionDialog window
     * Step 2.Returns messages choice
     */
    public boolean askForRetryAfterFailedConnection(String terminalLabel) {
        // The user's answer in the dialog decides whether the caller retries.
        return ExceptionDialog.showMessage(terminalLabel, I18n.getString("connect.failed"));
    }

    /**
     * Step 1. The method checks if card present in each terminal, if true adds
     * CardRemovalObserver to it
     * Step 2. The method raises a dialog window with a request to remove all
     * cards. The dialog shows until all observed cards are removed or the
     * user stops the run.
     * Step 3. If the user stops the run, method throws CancelRunException.
     */
    public boolean askForCardsRemoval() throws CancelRunException {
        //step 1
        List<CardRemovalObserver> observers = new ArrayList<CardRemovalObserver>();
        List<StatefulCardTerminal> observedTerminals = new ArrayList<StatefulCardTerminal>();
        for (StatefulCardTerminal terminal : TerminalsPool.getAvailableTerminals()) {

            // Only terminals holding a card at this moment are observed; cards inserted afterwards
            // are not waited for.
            if (terminal.checkCardPresent()) {
                CardRemovalObserver observer = new CardRemovalObserver();
                terminal.addCardPresenceObserver(observer);
                observers.add(observer);
                observedTerminals.add(terminal);
            }
        }
        //step 2
        final RemoveCardDialog removalDialog = new RemoveCardDialog(new JFrame(), true);
        removalDialog.setMessage(I18n.getString("remove.all.cards.message"));

        EventQueue.invokeLater(new Runnable() {

            public void run() {
                removalDialog.setVisible(true);
            }
        });

        while (!removalDialog.isRunCanceled()) {
            // With no observers, allRemoved stays true and the loop exits on its first pass.
            boolean allRemoved = true;
            for (CardRemovalObserver observer : observers) {
                // &= reads every observer, with no short-circuit.
                allRemoved &= observer.isRemoved();
            }
            if (allRemoved) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        removalDialog.setVisible(false);
        removalDialog.dispose();

        for (int i = 0; i < observers.size(); i++) {
            observedTerminals.get(i).removeCardPresenceObserver(observers.get(i));
        }

        //step 3
        if (removalDialog.isRunCanceled()) {
            throw new CancelRunException(I18n.getString("tests.run.stopped", removalDialog.getTitle()));
        }

        // Every path that does not throw returns true.
        return true;
    }
}

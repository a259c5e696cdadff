package com.sun.javacard.cjck.invoke;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.userinterface.BinaryToolService;
import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.CardService;
import com.sun.javacard.cjck.userinterface.CardSystemException;
import com.sun.javacard.cjck.userinterface.FatalException;
import com.sun.javacard.globalimpl.GPCardService;
import com.sun.tck.bvtool.terminal.StatefulCardTerminal;
import com.sun.tck.jc.javatest.gui.GuiUserInteraction;
import com.sun.tck.jc.javatest.ui.UserInteraction;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * The abstraction of the card spot pool. It provides methods for card
 * terminal identification, organization and assigning for use by
 * particular card test.
 */
public class CardServicesPool {
    // Waiting timeout for the card spot, in seconds
    public static final int TIMEOUT = 300;
    // The number of allowed unsuccessful connection attempts
    public static final int MAX_CONNECTION_ATTEMPTS = 3;

    // The capacity of the pool, i.e. max number of card spots available
    private static int capacity = 0;
    // The state of the pool
    public enum State {
        NON_INITIALIZED,
        INITIALIZED,
        READY,
        NO_TERMINALS,
        INITIALIZE_ERROR
    }
    /**
     * The pool starts NON_INITIALIZED. The static initializer moves it to INITIALIZED,
     * NO_TERMINALS or INITIALIZE_ERROR, and only checkState moves INITIALIZED on to READY.
     */
    private static State state = State.NON_INITIALIZED;
    private static String reason = null;

    // Operational queue for the card spots available in the pool
    private static final LinkedBlockingQueue<StatefulCardTerminal> terminalsQueue =
            new LinkedBlockingQueue<StatefulCardTerminal>();

    // The labels of the terminals from the smartcardio factory
    private static Vector<String> terminalLabels = new Vector<String>();

    // The list of terminals available in the system
    private static List<StatefulCardTerminal> availableTerminals =
                                    new ArrayList<StatefulCardTerminal>();

    private static UserInteraction ui = GuiUserInteraction.getUserInteraction();
    
    /**
     * Initializes CardServicesPool class
     */
    static {
        // This runs once, when the class loads. A CardException is recorded in state and reason
        // instead of failing class loading, so the problem only surfaces when checkState is
        // called.
        initTerminals();
    }

    /**
     * Initializes the card spot collection
     *
     * @return true
     */
    private static boolean initTerminals() {
        try {
            System.out.println("Initializing terminals:");
            TerminalFactory factory = TerminalFactory.getDefault();
            List<CardTerminal> terminalsList = factory.terminals().list();
            if (terminalsList == null || terminalsList.isEmpty()) {
                state = State.NO_TERMINALS;
            } else {
                // capacity starts as the number of readers in the system. addTerminalToQueue and
                // replaceTerminal lower it, and identifyCardTerminals resets it to the number of
                // queued terminals.
                capacity = terminalsList.size();
                int i = 1;
                for(CardTerminal cad : terminalsList) {
                    // Labels are 1-based strings in factory order, so three readers get "1", "2"
                    // and "3".
                    terminalLabels.add(String.valueOf(i++));
                    availableTerminals.add(new StatefulCardTerminal(cad));
                }
                state = State.INITIALIZED;
            }
        } catch (CardException ex) {
            state = State.INITIALIZE_ERROR;
            reason = ex.toString();
        }

        // This always returns true, and the static block ignores the result.
        return true;
    }

    /**
     * Gives the capacity of the pool
     *
     * @return The capacity of the pool
     */
    public static int getCapacity() {
        return capacity;
    }
    
    /**
     * Gives the card service for the first available card spot whose
     * card service is verified or recovered
     *
     * @return The card service for the first available card spot
     * @throws CardSystemException if no card spot is available
     */
    public static BinaryToolService getCardService(
            CardService realService,
            String[] args, PrintWriter log, PrintWriter ref)
            throws CardSystemException {
        BinaryToolService cardService = null;

        int count = 0;
        // Each pass takes one terminal off the queue, so at most capacity terminals are tried.
        // capacity can shrink during the loop if a replacement marks a terminal invalid.
        while(count++ < capacity) {
            try {
                StatefulCardTerminal terminal = null;
                // Only one caller at a time waits on the queue and builds a service. Each wait
                // lasts up to TIMEOUT seconds (300 s), after which the caller gets a timeout
                // exception.
                synchronized (terminalsQueue) {
                    // Take a free terminal
                    terminal = terminalsQueue.poll(TIMEOUT, TimeUnit.SECONDS);
                    if (terminal == null) {
                        throw new CardSystemException(I18n.getString("pool.waiting.timeout"));
                    }
                    System.out.println("Terminal: " + terminal + " is requested");

                    boolean checked = false;
                    try {
                        cardService = new GPCardService();
                        cardService.setRealCardService((CJCKCardService)realService);
                        cardService.setCardTerminal(terminal);
                        cardService.init(args, log, ref);

                        checkCardServiceState(cardService);
                        checked = true;
                    } finally {
                        if (!checked) {
                            // Give back the terminal the service holds unless it was dropped
                            StatefulCardTerminal held = (cardService == null
                                    || cardService.getCardTerminal() == null)
                                    ? terminal : cardService.getCardTerminal();
                            if (held.getState() != StatefulCardTerminal.State.INVALID) {
                                releaseTerminal(held);
                            }
                        }
                    }
                }
                
                // Only VERIFIED or RECOVERED services are handed out. Otherwise the next queued
                // terminal is tried.
                if (cardService.getState() != StatefulCardTerminal.State.VERIFIED
                        && cardService.getState() != StatefulCardTerminal.State.RECOVERED) {
                    cardService = null;
                    System.out.println("Terminal: " + terminal + " is unavailable");
                } else {
                    System.out.println("Terminal: " + terminal + " is taken");
                    break;
                }                
            } catch (InterruptedException ex) {
                throw new CardSystemException(I18n.getString("pool.waiting.interrupted", ex));
            }
        }

        if (cardService == null) {
            throw new CardSystemException("no.more.terminals.available");
        }

        return cardService;
    }

    /**
     * Returns the given terminal to the pool
     * 
     * @param terminal terminal to release
     */
    public static void releaseTerminal(StatefulCardTerminal terminal) {
        System.out.println("Terminal: " + terminal + " is free");
        // terminalsQueue is an unbounded LinkedBlockingQueue, so offer always succeeds and wakes a
        // caller waiting in getCardService.
        terminalsQueue.offer(terminal);
    }

    /**
     * Checks the state of the card spot pool
     * 
     * @throws CardSystemException if the pool is not ready for use
     */
    public static void checkState() throws CardSystemException {
        // READY is set only after identification succeeded, so later calls skip the interactive
        // identification.
        if (state == State.READY) {
            // Already checked, all card spots are available and OK
            return;
        }

        if (state == State.INITIALIZED) {
            // If identification throws, state stays INITIALIZED and the next call repeats it. If
            // it returns false, it has already set INITIALIZE_ERROR.
            if (!identifyCardTerminals()) {
                throw new CardSystemException(
                    I18n.getString("pool.not.identified"));
            }

            state = State.READY;
            return;
        }

        if (state == State.NO_TERMINALS) {
            throw new CardSystemException(
                I18n.getString("pool.no.terminals"));
        } else if (state == State.INITIALIZE_ERROR) {
            throw new CardSystemException(
                I18n.getString("pool.initialization.error", reason));
        }
        // This is reached only for NON_INITIALIZED.
        throw new CardSystemException(
                I18n.getString("pool.not.initialized"));
    }

    /**
     * Requires replacement of the card for the given card service
     *
     * @param cardService card service to requires the replacement
     * @throws CardSystemException if no card spot is available
     */
    public static synchronized void requireReplacement(
                                    BinaryToolService cardService)
            throws CardSystemException {
        System.out.println("Card replacement required for card service: " + cardService);

        StatefulCardTerminal terminal = cardService.getCardTerminal();
        // If the user declines replacement, the terminal is dropped and another is taken from the
        // queue. If the user accepts, the connection is checked and a new card ID is asked for,
        // and the terminal is dropped only if that check fails.
        if (!ui.askForCardReplacement(terminal)) {
            replaceTerminal(terminal, cardService);
        } else if (checkConnection(terminal)) {
            setCardID(terminal);
        } else {
            replaceTerminal(terminal, cardService);
        }

        // Resetting to CREATED makes checkCardServiceState run initialize and validate again on
        // the new card or terminal. A failure there calls back into this method, so repeated
        // failures keep dropping terminals until capacity reaches zero.
        cardService.setState(StatefulCardTerminal.State.CREATED);
        checkCardServiceState(cardService);
    }

    /**
     * Replaces the terminal with some other
     *
     * @param cardService card service to requires the replacement
     * @param terminal StatefullCardTerminal to set as Invalid
     * @throws CardSystemException if no card spot is available
     */
    private static void replaceTerminal(StatefulCardTerminal terminal,
                            BinaryToolService cardService)
            throws CardSystemException {
        // Say capacity of the pool is now less by one
        terminal.setState(StatefulCardTerminal.State.INVALID);
        // The invalid terminal is not returned to the queue. When the last one is dropped, this
        // throws before waiting on an empty queue.
        capacity--;
        if (capacity == 0) {
            throw new CardSystemException("no.more.terminals.available");
        }

        try {
            // Take a failover terminal
            StatefulCardTerminal anotherTerminal = terminalsQueue.poll(
                                            TIMEOUT, TimeUnit.SECONDS);
            if (anotherTerminal == null) {
                    throw new FatalException(
                        FatalException.Scope.CAD_SYSTEM,
                        "no.more.terminals.available");
            }
            cardService.setCardTerminal(anotherTerminal);
        } catch (InterruptedException ex) {
            throw new CardSystemException(I18n.getString("pool.waiting.interrupted", ex));
        }
    }

    /**
     *  Checks the state of the given card service and performs necessary state transistions.
     *  If the state is CREATED check the state of the card service to be VERIFIED or
     *  request for replacements of the card.
     *  If the card service is VERIFIED check whether there is card in the terminal this
     *  card service uses and ask for card replacement in the case no card is present.
     *
     * @param cardService card service to check for
     * @throws CardSystemException if the check of the card service fails
     */
    private static void checkCardServiceState(BinaryToolService cardService)
            throws CardSystemException {
        // Card just created within the card service
        if (cardService.getState() == StatefulCardTerminal.State.CREATED) {
            // validateCardService runs only if initializeCardService succeeded.
            if (cardService.initializeCardService() &&
                    cardService.validateCardService()) {
                cardService.setState(StatefulCardTerminal.State.VERIFIED);
            } else {
                cardService.setState(
                    StatefulCardTerminal.State.REPLACEMENT_REQUIRED);
                // requireReplacement resets the state to CREATED and calls back into this method.
                // The cycle ends when a card verifies or an exception escapes.
                requireReplacement(cardService);
            }
        } else if (cardService.getState() == StatefulCardTerminal.
                                    State.VERIFIED) {
            
            boolean replaced = false;
            try { // Card can be removed and inserted in the meantime
                StatefulCardTerminal terminal = cardService.getCardTerminal();
                // The card may have been swapped since verification, so its presence is checked
                // again before reuse.
                if (!terminal.checkCardPresent()) // But only if it is not present
                {
                    replaced = true;
                    requireReplacement(cardService);
                }
            } catch (CardSystemException ex) {
                if (replaced) {
                    throw ex;
                }
                cardService.setState(
                    StatefulCardTerminal.State.REPLACEMENT_REQUIRED);
                requireReplacement(cardService);
            }
        }
    }
    
    /**
     * Adds a particular terminal to the queue
     *
     * @param terminal Terminal
     */
    private static void addTerminalToQueue(StatefulCardTerminal terminal)
                    throws CardSystemException {
        // Check the connection between the reader and the card
        if (checkConnection(terminal)) {
            // The ID is set before queueing, which is what the label and card check in
            // identifyCardTerminals relies on. A null ID throws, and the terminal stays out of the
            // queue.
            setCardID(terminal);
            terminalsQueue.offer(terminal);
        } else {
            // Not all terminals from the system are used by the application
            capacity--;
        }
    }
    
    /**
     * Ask the user to enter a card ID and assigns it to the terminal
     * 
     * @throws CardSystemException is thrown if an invalid card ID is entered
     */
    private static void setCardID(StatefulCardTerminal terminal)
            throws CardSystemException {
        String cardID = ui.showCardIDSelectDialog(
                                        terminal.getLabel());
        // checkCardID rejects only null.
        if (!checkCardID(cardID)) {
            throw new CardSystemException(
                        I18n.getString("card.id.incorrect", cardID));
        }
        
        terminal.setInsertedCardID(cardID);
    }
    
    public static List<StatefulCardTerminal> getAvailableTerminals() {
        // This returns the pool's own list, not a copy.
        return availableTerminals;
    }
    
    /**
     * Identifies the card terminals and the card spot
     */
    private static boolean identifyCardTerminals()
        throws CardSystemException {

        terminalsQueue.clear();

        // In case of several terminals
        if (capacity != 1) {
            // Check the state of all terminals available in the system
            for (StatefulCardTerminal terminal: availableTerminals) {
                try {
                    if (terminal.isCardPresent()) {
                        throw new CardSystemException(I18n.getString(
                            "pool.not.identified.nonempty"));
                    }
                } catch(CardException ex) {
                    throw new CardSystemException(I18n.getString(
                        "pool.initialization.error", ex.getMessage()));
                }
            }
            
            // Cycle for cards insertion
            for (int i = 0; i < terminalLabels.size(); i++) {
                // Identification process
                // Take an unused smartcardio factory label
                String terminalLabel = terminalLabels.get(i);
                StatefulCardTerminal identifiedTerminal = ui.askForCardInsertion(
                                                            terminalLabel, false);
                if (identifiedTerminal == null) {
                    // A null result ends identification early, and the remaining readers stay out
                    // of the pool.
                    break;
                }
                
                identifiedTerminal.setLabel(terminalLabel);
                addTerminalToQueue(identifiedTerminal);
            }
        } else { // Single terminal possibility
            // With a single reader there is nothing to identify, so it gets label "1" directly,
            // and elementAt leaves the label in the list.
            StatefulCardTerminal terminal = availableTerminals.get(0);
            String terminalLabel = terminalLabels.elementAt(0);

            try {
                if (!terminal.isCardPresent()) {
                    ui.askForCardInsertion(terminalLabel, false);
                }
            } catch (CardException ex) {
                throw new CardSystemException(
                    I18n.getString("pool.not.initialized"));
            }

            terminal.setLabel(terminalLabel);
            addTerminalToQueue(terminal);
        }
        
        // Readers that were not identified or failed the connection check no longer count. For
        // example, 3 readers with one failed connection give a capacity of 2.
        capacity = terminalsQueue.size();
        if (capacity < 1) {
            state = State.INITIALIZE_ERROR;
            return false;
        }
        
        for (StatefulCardTerminal terminal : terminalsQueue) {
            // Every queued terminal needs both a label and an inserted card ID, or the whole pool
            // is treated as failed.
            if (terminal.getLabel() == null || terminal.getInsertedCard() == null) {
                state = State.INITIALIZE_ERROR;
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Checks connection to the card, asking the user for retries
     * 
     * @return true if the connection succeeded, false otherwise
     */
    private static boolean checkConnection(StatefulCardTerminal terminal)
                                    throws CardSystemException {
        int connectionAttempts = 0;
        
        boolean connectOK = false;
        // The assignment keeps the last result for the return. With MAX_CONNECTION_ATTEMPTS = 3
        // there are at most three connection checks and two retry prompts between them.
        while (!(connectOK = terminal.checkConnection()) &&
                    (++connectionAttempts < MAX_CONNECTION_ATTEMPTS)) {
            // Ask whether the user wants to make another attempt
            if (!ui.askForRetryAfterFailedConnection(terminal.getLabel())) {
                // Declining a retry returns false, while refusing the card replacement throws.
                return false;
            }

            // Make another attempt, ask for a card
            if (!ui.askForCardReplacement(terminal)) {
                throw new CardSystemException(
                        I18n.getString("card.reinsertion.failed"));
            }
        }
        
        return connectOK;
    }
    
    /**
     * Checks the card ID
     * 
     * @param cardID the ID of the card
     * 
     * @return true if the card ID is not null
     */
    private static boolean checkCardID(String cardID) {
        return cardID != null;
    }
    
}

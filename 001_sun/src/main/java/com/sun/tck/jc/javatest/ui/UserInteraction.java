package com.sun.tck.jc.javatest.ui;

import com.sun.tck.bvtool.terminal.StatefulCardTerminal;

/**
 * User iteraction helper interface
 *
 */
public interface UserInteraction {

    /**
     * Asks user to insert smart card into the terminal.
     * @param msg custom message to be displayed within card insertion dialog
     * @param onlyTerms flag to show only card-enabled (i.e. ready for card insertion) terminals
     * @return terminal chosen by user
     * @throws CancelRunException if user cancels running operation
     */
    public StatefulCardTerminal askForCardInsertion(String msg, boolean onlyTerms) throws CancelRunException;

    /**
     * Prompt user for cards removal.
     * @return true if user ready for continue test execution
     * @throws CancelRunException if user cancels running operation
     */
    public boolean askForCardsRemoval() throws CancelRunException;

    /**
     * Asks user to replace old smart card with new one (old one is broken)
     * @param term staful terminal with broken card
     * @return true if user inserted new card (old one is now replaced with new one), false otherwise.
     * @throws CancelRunException if user cancels running operation.
     */
    public boolean askForCardReplacement(StatefulCardTerminal term) throws CancelRunException;

    /**
     *
     * @param msg message displayed to user
     * @return Card id string
     * @throws CancelRunException if user cancels running operation
     */
    public String showCardIDSelectDialog(String msg) throws CancelRunException;

    /**
     *
     * @param msg error message
     * @return true if user asked for test rerun
     */
    public boolean askForRetryAfterFailedConnection(String msg);
}

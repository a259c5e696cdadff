/*
 * Declares the callbacks through which card handling asks a user to insert, replace or select a
 * card, or to retry connecting.
 */
package com.sun.tck.jc.javatest.ui;

import com.sun.tck.bvtool.terminal.StatefulCardTerminal;

public interface UserInteraction {

    StatefulCardTerminal askForCardInsertion(String string, boolean multiCard);

    boolean askForCardReplacement(StatefulCardTerminal sct);

    String showCardIDSelectDialog(String string);

    boolean askForRetryAfterFailedConnection(String string);
}

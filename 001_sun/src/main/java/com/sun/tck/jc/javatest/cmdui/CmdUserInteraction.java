package com.sun.tck.jc.javatest.cmdui;

import com.sun.javacard.cjck.I18n;
import com.sun.tck.bvtool.terminal.StatefulCardTerminal;
import com.sun.tck.bvtool.terminal.TerminalsPool;
import com.sun.tck.jc.javatest.services.BVTDiscoveryUtils;
import com.sun.tck.jc.javatest.ui.CancelRunException;
import com.sun.tck.jc.javatest.ui.UserInteraction;

import java.util.Set;

import javax.smartcardio.CardException;

public class CmdUserInteraction implements UserInteraction {

    /**
     * Created eagerly when the class loads; the private constructor leaves getUserInteraction as
     * the only way to get an instance.
     */
    private static CmdUserInteraction instance = new CmdUserInteraction();
    private CmdUserInteraction() {
    }

    public static CmdUserInteraction getUserInteraction() {
        return instance;
    }

    /**
     * Prints a request to insert a new card and waits for a card in the first
     * terminal that has no label yet.
     */
    public StatefulCardTerminal askForCardInsertion(String terminalLabel,
    boolean replacement) throws CancelRunException {
        
        // Notify the user so
        System.out.println(I18n.getString("insert.card.message", terminalLabel));

        // Waiting for card inserted to some terminal
        for (StatefulCardTerminal terminal : TerminalsPool.getAvailableTerminals()) {
            // Terminals that already carry a label are skipped. Only the first unlabelled terminal
            // is waited on, so a card put into any other terminal is not noticed.
            if (terminal.getLabel() == null) {
                try {
                    terminal.waitForCardPresent(0L);
                } catch (CardException ex) {
                    // A CardException gives null, the same result as finding no unlabelled
                    // terminal.
                    return null;
                }
                // Inserted to working terminal.
                terminal.setLabel(terminalLabel);
                return terminal;
            }
        }

        // The case when no terminal for insertion found
        return null;
    }

    public boolean askForCardReplacement(StatefulCardTerminal terminal)
    throws CancelRunException {
        // Read before the label is cleared below so that the new card gets the same label.
        String terminalLabel = terminal.getLabel();
        
        //trying removing from given terminal
        if (terminal.checkCardPresent()) {
            // The prompt is printed only if a card is present, but the wait below runs either way.
            System.out.println(I18n.getString("remove.card.message",
                    terminalLabel));
        }
        
        try {
            terminal.waitForCardAbsent(0L);
        } catch (CardException ex) {
            // The label is cleared only after this point, so on failure the terminal keeps it.
            return false;
        }
        
        //remove terminal label
        terminal.setLabel(null);
        
        //card inserted to the same terminal, or to the other one
        StatefulCardTerminal insertionTerminal = askForCardInsertion(terminalLabel, true);
        
        // The label now sits on the terminal that received the card, which may differ from the one
        // passed in.
        if (insertionTerminal == null) {
            //no terminal for insertion found
            return false;
        }
        
        return true;
    }

    public String showCardIDSelectDialog(String terminalLabel)
    throws CancelRunException {
        Set<String> idList = BVTDiscoveryUtils.getCardStore().getCardIDs();
        if (idList == null || idList.isEmpty()) {
            // With no stored IDs a fixed value is returned. Otherwise, with no prompt, terminal N
            // holds the N-th card of the store (the last one where it lists fewer).
            return "0000";
        } else {
            String[] ids = idList.toArray(new String[idList.size()]);
            return ids[Math.min(Integer.parseInt(terminalLabel), ids.length) - 1];
        }
    }

    public boolean askForRetryAfterFailedConnection(String terminalLabel) {
        System.out.println(I18n.getString("card.connect.failed",
                terminalLabel));
        // The console version never retries.
        return false;
    }

    public boolean askForCardsRemoval() {
        // Returns true at once without prompting or waiting for removal.
        return true;
    }
}

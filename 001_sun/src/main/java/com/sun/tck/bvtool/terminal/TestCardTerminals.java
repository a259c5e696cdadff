package com.sun.tck.bvtool.terminal;

import com.sun.tck.bvtool.terminal.standin.StandInReader;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

/**
 * The terminals of a test setup, handed out by TestTerminalFactory: the readers of the card
 * stand-in.
 */
public class TestCardTerminals extends CardTerminals {

    private static final long POLL_PERIOD = 100;

    private static TestCardTerminals instance = new TestCardTerminals();

    private List<CardTerminal> terminals = StandInReader.readers();

    /**
     * Card presence in each terminal when waitForChange last looked.
     */
    private boolean[] presence;

    private TestCardTerminals() {
    }

    public static TestCardTerminals getInstance() {
        return instance;
    }

    public synchronized List<CardTerminal> list(State state) throws CardException {
        List<CardTerminal> list = new ArrayList<CardTerminal>();
        boolean[] now = presence();
        for (int i = 0; i < now.length; i++) {
            boolean before = presence == null ? false : presence[i];
            if (state == State.ALL
                    || (state == State.CARD_PRESENT && now[i]) || (state == State.CARD_ABSENT && !now[i])
                    || (state == State.CARD_INSERTION && now[i] && !before)
                    || (state == State.CARD_REMOVAL && !now[i] && before)) {
                list.add(terminals.get(i));
            }
        }
        return list;
    }

    /**
     * Waits until a card is inserted or removed since the last call (or, on the first call, until
     * some card is present); 0 waits without limit.
     */
    public synchronized boolean waitForChange(long timeout) throws CardException {
        long end = System.currentTimeMillis() + timeout;
        boolean[] before = presence == null ? new boolean[terminals.size()] : presence;
        try {
            while (java.util.Arrays.equals(before, presence())) {
                if (timeout != 0 && System.currentTimeMillis() >= end) {
                    return false;
                }
                wait(POLL_PERIOD);
            }
        } catch (InterruptedException ex) {
            throw new CardException(ex);
        }
        presence = presence();
        return true;
    }

    private boolean[] presence() throws CardException {
        boolean[] now = new boolean[terminals.size()];
        for (int i = 0; i < now.length; i++) {
            now[i] = terminals.get(i).isCardPresent();
        }
        return now;
    }
}

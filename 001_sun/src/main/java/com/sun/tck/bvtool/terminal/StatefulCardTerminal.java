package com.sun.tck.bvtool.terminal;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.userinterface.CardSystemException;
import com.sun.javacard.cjck.userinterface.FatalException;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * A terminal of the pool: wraps a javax.smartcardio terminal and keeps the label the operator
 * knows it by, its state in the pool, the card identified in it, and the observers of card
 * insertion and removal. While it has observers, a watcher thread reports each change of card
 * presence to them.
 */
public class StatefulCardTerminal extends CardTerminal {

    public static enum State {
        CREATED, VERIFIED, INVALID, RECOVERED, REPLACEMENT_REQUIRED, CARD_IDENTIFICATION_REQUIRED
    };

    /**
     * In milliseconds; the longest the watcher waits before it looks again whether it still has
     * observers.
     */
    private static final long WATCH_PERIOD = 200;

    private CardTerminal terminal;

    private String label;

    private State state = State.CREATED;

    private Card insertedCard;

    private CardPresenceNotifier notifier = new CardPresenceNotifier(this);

    private Thread watcher;

    public StatefulCardTerminal(CardTerminal terminal) {
        this.terminal = terminal;
    }

    public String getName() {
        return terminal.getName();
    }

    public javax.smartcardio.Card connect(String protocol) throws CardException {
        return terminal.connect(protocol);
    }

    public boolean isCardPresent() throws CardException {
        return terminal.isCardPresent();
    }

    public boolean waitForCardPresent(long timeout) throws CardException {
        return terminal.waitForCardPresent(timeout);
    }

    public boolean waitForCardAbsent(long timeout) throws CardException {
        return terminal.waitForCardAbsent(timeout);
    }

    /**
     * Connects to the card with the given protocol ("*" for any).
     */
    public javax.smartcardio.Card connectToCard(String protocol) throws FatalException {
        try {
            return connect(protocol);
        } catch (CardException ex) {
            throw new FatalException(FatalException.Scope.CAD, I18n.getString("card.connect.failed", label));
        }
    }

    /**
     * @return true if a card can be connected to; the connection is closed again.
     */
    public boolean checkConnection() {
        try {
            connect("*").disconnect(false);
            return true;
        } catch (CardException ex) {
            return false;
        }
    }

    /**
     * @return whether a card is present; false when the terminal can not tell.
     */
    public boolean checkCardPresent() {
        try {
            return isCardPresent();
        } catch (CardException ex) {
            return false;
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isCreated() {
        return state == State.CREATED;
    }

    public boolean isVerified() {
        return state == State.VERIFIED;
    }

    public boolean isInvalid() {
        return state == State.INVALID;
    }

    public boolean isRecovered() {
        return state == State.RECOVERED;
    }

    public boolean isReplacementRequired() {
        return state == State.REPLACEMENT_REQUIRED;
    }

    public Card getInsertedCard() {
        return insertedCard;
    }

    /**
     * The card in this terminal becomes the card of that ID in the card store.
     */
    public void setInsertedCardID(String cardID) throws CardSystemException {
        insertedCard = CardStore.getDefaultStore().getCard(cardID);
    }

    public synchronized void addCardPresenceObserver(CardPresenceObserver observer) {
        notifier.addObserver(observer);
        if (watcher == null) {
            // the presence now, so that a change right after this call is seen
            final boolean present = checkCardPresent();
            watcher = new Thread(new Runnable() {
                public void run() {
                    watch(present);
                }
            }, "card presence in " + getName());
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    public synchronized void removeCardPresenceObserver(CardPresenceObserver observer) {
        notifier.deleteObserver(observer);
    }

    public synchronized void removeAllCardPresenceObservers() {
        notifier.deleteObservers();
    }

    /**
     * Done with the terminal: the card presence watch ends.
     */
    public void close() {
        removeAllCardPresenceObservers();
    }

    /**
     * Runs while there are observers; a terminal that fails ends the watch.
     */
    private void watch(boolean present) {
        try {
            while (true) {
                synchronized (this) {
                    if (notifier.countObservers() == 0) {
                        watcher = null;
                        return;
                    }
                }
                if (present ? waitForCardAbsent(WATCH_PERIOD) : waitForCardPresent(WATCH_PERIOD)) {
                    present = !present;
                    notifier.notifyEvent(present ? CardPresenceNotifier.CardEvent.CARD_INSERTED
                            : CardPresenceNotifier.CardEvent.CARD_REMOVED);
                }
            }
        } catch (CardException ex) {
            synchronized (this) {
                watcher = null;
            }
        }
    }

    public String toString() {
        return "terminal " + label + " (" + getName() + ", " + state + ")";
    }
}

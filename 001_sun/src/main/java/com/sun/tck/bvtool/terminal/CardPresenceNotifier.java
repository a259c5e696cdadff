package com.sun.tck.bvtool.terminal;

import java.util.Observable;

/**
 * Tells the CardPresenceObservers of a terminal that a card was inserted into it or removed from
 * it; the event is the argument of notifyObservers.
 */
public class CardPresenceNotifier extends Observable {

    public static enum CardEvent {
        CARD_INSERTED, CARD_REMOVED
    };

    private StatefulCardTerminal terminal;

    public CardPresenceNotifier(StatefulCardTerminal terminal) {
        this.terminal = terminal;
    }

    public StatefulCardTerminal getTerminal() {
        return terminal;
    }

    public void notifyEvent(CardEvent event) {
        setChanged();
        notifyObservers(event);
    }
}

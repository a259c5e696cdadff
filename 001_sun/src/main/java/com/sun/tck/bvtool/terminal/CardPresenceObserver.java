package com.sun.tck.bvtool.terminal;

import java.util.Observable;
import java.util.Observer;

/**
 * A CardPresenceObserver provides an abstract interface for receiving
 * notifications of card presence events such as card insertion and card
 * removal.
 */
public abstract class CardPresenceObserver implements Observer {

    /**
     * The card presence notifier that generated the card presence event
     * notification.
     */
    CardPresenceNotifier notifier;

    /**
     * The card presence event.
     */
    CardPresenceNotifier.CardEvent event;

    /**
     * Save the card presence event and notify the event to this object.
     *
     * @param o the observed object.
     * @param arg an argument passed to the notifyObservers method.
     */
    public void update(Observable o, Object arg) {

        // Assumes the observable is a CardPresenceNotifier and the argument is a CardEvent;
        // anything else raises ClassCastException.
        notifier = (com.sun.tck.bvtool.terminal.CardPresenceNotifier) o;
        event = (CardPresenceNotifier.CardEvent) arg;
        // The notifier and event are stored before dispatch so that notified() can call
        // getSourceTerminal().
        notified(event);
    }

    /**
     * Handle a card presence event.
     *
     * @param event the card presence event.
     */
    public abstract void notified(CardPresenceNotifier.CardEvent event);

    /**
     * Get the card terminal that was the source of the card presence event.
     * @return the source card terminal.
     */
    public StatefulCardTerminal getSourceTerminal() {
        // Valid only after at least one update(); before that notifier is null.
        return notifier.getTerminal();
    }
}

package com.sun.tck.bvtool.terminal;

/**
 * A CardInsertionObserver that sets a flag indicating whether a card was
 * inserted in a card terminal.
 */
public class CardInsertionObserver extends CardPresenceObserver {

    /**
     * Latches true on the first insertion and is never cleared, so it reports any insertion since
     * creation.
     */
    boolean isInserted;

    /**
     * Sets the inserted flag when the event is a card insertion.
     *
     * @param event the card presence event.
     */
    @Override
    public void notified(CardPresenceNotifier.CardEvent event) {
        // Other events leave the flag unchanged.
        if (event.equals(CardPresenceNotifier.CardEvent.CARD_INSERTED)) {
            isInserted = true;
        }
    }

    /**
     * @return true if a card was inserted in the terminal tracked by the
     * observer, after the observer was created and notified by the terminal of
     * the card insertion, false otherwise.
     */
    public boolean isInserted() {
        return isInserted;
    }
}

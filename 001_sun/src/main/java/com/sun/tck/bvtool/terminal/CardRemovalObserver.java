package com.sun.tck.bvtool.terminal;

/**
 * A CardRemovalObserver that sets a flag indicating whether a card was removed
 * from a card terminal.
 */
public class CardRemovalObserver extends CardPresenceObserver {

    /**
     * Latches true on the first removal and is never cleared, so it reports any removal since
     * creation.
     */
    boolean isRemoved;

    /**
     * Sets the removed flag when the event is a card removal.
     *
     * @param event the card presence event.
     */
    @Override
    public void notified(CardPresenceNotifier.CardEvent event) {
        // Other events leave the flag unchanged.
        if (event.equals(CardPresenceNotifier.CardEvent.CARD_REMOVED)) {
            isRemoved = true;
        }
    }

    /**
     * @return true if a card was removed from the terminal tracked by the
     * observer, after the observer was created and notified by the terminal of
     * the card removal, false otherwise.
     */
    public boolean isRemoved() {
        return isRemoved;
    }
}

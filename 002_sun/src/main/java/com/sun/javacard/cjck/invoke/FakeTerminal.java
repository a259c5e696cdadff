package com.sun.javacard.cjck.invoke;

import java.util.Random;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * Fake terminal class
 */
class FakeTerminal extends CardTerminal {
    /**
     * The number of waits now in progress across all instances, changed only through the two
     * synchronized helpers below.
     */
    private static int waitingTerminals = 0;

    /**
     * Returns the count before raising it, so the first concurrent waiter gets 0 and the third
     * gets 2.
     */
    private static synchronized int getWaitingTerminals() {
        return waitingTerminals++;
    }

    private static synchronized void decreaseWaitingTerminals() {
        waitingTerminals--;
    }
    
    private String name;
    private boolean isCardPresent = false;

    public FakeTerminal(String name) throws CardException {
        this.name = name;
    }

    @Override
    public Card connect(String string) throws CardException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isCardPresent() throws CardException {
        return isCardPresent;
    }

    @Override
    public boolean waitForCardAbsent(long timeout) throws CardException {
        // Returns false at once, without waiting.
        return false;
    }

    @Override
    public boolean waitForCardPresent(long timeout) throws CardException {
        try {
            System.out.println("Waiting for a card to be inserted");
            // The card is reported present as soon as waiting starts and is never reset. The
            // timeout argument is ignored.
            isCardPresent = true;
            new Random();
            // Each additional waiting terminal waits one second longer
            int waitSeconds = 2 + getWaitingTerminals();
            // A lone waiter sleeps 2 seconds; the third concurrent waiter sleeps 4.
            Thread.sleep(waitSeconds * 1000);
            decreaseWaitingTerminals();
        } catch (InterruptedException ex) {
            // Lowers the counter on this path too, so an interrupted wait still gives up its slot,
            // then restores the interrupt flag for the caller.
            decreaseWaitingTerminals();
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Fake Terminal: " + this.getName() + "[id: " + hashCode() + "]";
    }
}

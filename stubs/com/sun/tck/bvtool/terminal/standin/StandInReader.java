package com.sun.tck.bvtool.terminal.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

/**
 * STAND-IN, not the real device: a card reader with one stand-in card (StandInCard), in place of
 * a PC/SC reader and a smart card, which can't be had here. The operator puts the card in and
 * takes it out by typing on the console (standard input), a command a line:
 * "insert N" or "remove N", N being the reader's number (1, 2, ...). When the input ends, a wait
 * without time limit for a card that is not coming fails with a CardException.
 * The number of readers is the system property standin.readers (default 1). With the system
 * property standin.inserted, reader numbers such as "1" or "1,2", those readers hold their card
 * from the start and the console is not read: it stays the program's (under the launcher, which
 * does not hand its console on, or for a tool that reads its commands there). With no operator,
 * then, a reader takes its card out or puts it in itself when the tool waits without time limit
 * for that (a card swap).
 */
public class StandInReader extends CardTerminal {

    private static List<CardTerminal> readers;

    private static boolean inputEnded;

    private final String name;

    private final StandInCard card = new StandInCard(this);

    private boolean cardPresent;

    private StandInReader(String name) {
        this.name = name;
    }

    /**
     * @return the readers; the first call creates them and starts reading the console.
     */
    public static synchronized List<CardTerminal> readers() {
        if (readers == null) {
            List<CardTerminal> list = new ArrayList<CardTerminal>();
            int count = Integer.getInteger("standin.readers", 1);
            List<String> inserted = Arrays.asList(System.getProperty("standin.inserted", "").split(","));
            for (int i = 1; i <= count; i++) {
                StandInReader reader = new StandInReader("Stand-in reader " + i);
                reader.cardPresent = inserted.contains(String.valueOf(i));
                list.add(reader);
            }
            readers = Collections.unmodifiableList(list);
            if (System.getProperty("standin.inserted") != null) {
                // the cards stay where they are: the console is the program's
                inputEnded = true;
                return readers;
            }
            Thread console = new Thread(new Runnable() {
                public void run() {
                    readConsole();
                }
            }, "stand-in reader console");
            console.setDaemon(true);
            console.start();
        }
        return readers;
    }

    private static void readConsole() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                try {
                    StandInReader reader = (StandInReader) readers.get(Integer.parseInt(words[1]) - 1);
                    if (words[0].equals("insert")) {
                        reader.setCardPresent(true);
                    } else if (words[0].equals("remove")) {
                        reader.setCardPresent(false);
                    } else {
                        throw new IllegalArgumentException(words[0]);
                    }
                } catch (RuntimeException ex) {
                    System.out.println("Stand-in readers: type \"insert N\" or \"remove N\", N from 1 to "
                            + readers.size());
                }
            }
        } catch (IOException ex) {
            // the input ends here as well
        }
        for (CardTerminal reader : readers) {
            ((StandInReader) reader).endInput();
        }
    }

    private synchronized void endInput() {
        inputEnded = true;
        notifyAll();
    }

    synchronized void setCardPresent(boolean present) {
        if (cardPresent != present) {
            cardPresent = present;
            card.powerOff();
            System.out.println(name + ": card " + (present ? "inserted" : "removed"));
        }
        notifyAll();
    }

    public String getName() {
        return name;
    }

    public synchronized Card connect(String protocol) throws CardException {
        if (!cardPresent) {
            throw new CardNotPresentException(name + ": no card");
        }
        card.powerOn();
        return card;
    }

    public synchronized boolean isCardPresent() {
        return cardPresent;
    }

    public boolean waitForCardPresent(long timeout) throws CardException {
        return waitFor(true, timeout);
    }

    public boolean waitForCardAbsent(long timeout) throws CardException {
        return waitFor(false, timeout);
    }

    private synchronized boolean waitFor(boolean present, long timeout) throws CardException {
        long end = System.currentTimeMillis() + timeout;
        try {
            while (cardPresent != present) {
                long left = end - System.currentTimeMillis();
                if (timeout == 0 && System.getProperty("standin.inserted") != null) {
                    setCardPresent(present);
                    continue;
                } else if (timeout == 0 && inputEnded) {
                    throw new CardException(name + ": the console input has ended");
                } else if (timeout != 0 && left <= 0) {
                    return false;
                }
                wait(timeout == 0 ? 0 : left);
            }
        } catch (InterruptedException ex) {
            throw new CardException(ex);
        }
        return true;
    }
}

/*
 * Drives TerminalsPool through one identification, a loan and a release, a card removal between
 * runs and a run start with no card. The nested Run is the child JVM's program: it sets up the
 * card store and the pool, then prints marker lines at each stage. The test reads those lines in
 * order with expect and types on the child's console in between, so each write must follow the
 * line that shows the child is waiting for it.
 */
package com.sun.tck.bvtool.terminal;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.userinterface.CardSystemException;
import com.sun.javatest.Harness;
import com.sun.tck.jc.javatest.services.BVTDiscoveryUtils;
import com.sun.tck.jc.javatest.services.DiscoveryService;
import com.sun.tck.jc.javatest.services.LoggingService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The terminal pool on the stand-in readers, selected by the root's config.properties, in a child
 * JVM whose console the test types on as the operator does: the card goes in and out of reader 1.
 */
class TerminalsPoolTest {

    /** The program side: the suite's set-up of the card store, then the pool as test runs use it. */
    public static class Run {
        /**
         * args[0] is the key-list file; the printed lines are the markers the parent test waits
         * for.
         */
        public static void main(String[] args) throws Exception {
            // The implementation classes are registered before getCardStore, which then obtains a
            // CardStore through discovery.
            DiscoveryService.getInstance().registerImplementationClass(BVTDiscoveryUtils.CARD_STORE_SERVICE, CardStore.class);
            DiscoveryService.getInstance().registerImplementationClass(BVTDiscoveryUtils.LOGGING_SERVICE, LoggingService.class);
            CardStore store = BVTDiscoveryUtils.getCardStore();
            store.setKeyList(args[0]);
            store.init();
            TerminalsPool.setTestHarness(new Harness(null, null, null));
            Harness.Observer run = TerminalsPool.getTestRunObserver();

            // The parent expects the insert-card prompt for reader 1 before IDENTIFIED, so this
            // check is where the operator's "insert 1" is awaited.
            TerminalsPool.checkState();
            StatefulCardTerminal terminal = TerminalsPool.getAvailableTerminals().get(0);
            // The key file holds one card, so the first ID is that card; "true" means
            // identification gave the terminal that very Card object.
            System.out.println("IDENTIFIED " + terminal.getLabel() + " "
                    + (terminal.getInsertedCard() == store.getCard(store.getCardIDs().iterator().next())));
            // a test passed on it
            terminal.setState(StatefulCardTerminal.State.VERIFIED);
            // The terminal is taken and given back at once; the parent expects label 1 and
            // capacity 1 afterwards.
            StatefulCardTerminal taken = TerminalsPool.getTerminal(false);
            TerminalsPool.releaseTerminal(taken);
            System.out.println("TAKEN " + taken.getLabel() + " " + TerminalsPool.getCapacity());

            // IDLE tells the parent the run is over; it then types "remove 1", and the loop polls
            // every 50 ms with no bound of its own, relying on the parent's timeout.
            run.finishedTestRun(true);
            System.out.println("IDLE");
            while (!terminal.isReplacementRequired()) {
                Thread.sleep(50);
            }
            System.out.println("STATE " + terminal.getState());

            // A new run asks for the card again; the parent has closed the console by then, so
            // none comes and the pool is expected to be INVALID with capacity 0.
            run.startingTestRun(null);
            System.out.println("STATE " + terminal.getState() + " " + TerminalsPool.getCapacity());
            try {
                // With no terminal left, the expected outcome is a CardSystemException whose
                // message ends in no.more.terminals.available.
                TerminalsPool.getTerminal(false);
            } catch (CardSystemException ex) {
                System.out.println("ENDED " + ex.getMessage());
            }
        }
    }

    @TempDir
    Path root;

    /**
     * The child's merged output, consumed line by line by expect.
     */
    private BufferedReader out;

    /**
     * Reads forward to the first line containing the text and returns it; lines skipped on the way
     * are gone, so expectations must follow the output's order. End of stream fails the test.
     */
    private String expect(String text) throws Exception {
        for (String line; (line = out.readLine()) != null;) {
            if (line.contains(text)) {
                return line;
            }
        }
        return fail("no \"" + text + "\"");
    }

    @Test
    void poolIdentifiesLendsWatchesAndEndsWithTheOperatorsConsole() throws Exception {
        // The file names TestTerminalFactory as the TerminalFactoryClass.
        Files.writeString(root.resolve("config.properties"),
                "TerminalFactoryClass=com.sun.tck.bvtool.terminal.TestTerminalFactory\n");
        Path cards = Files.writeString(root.resolve("cards"),
                "# ICCID key-version KID KIC\n8986012345123450050 1 404142434445464748494A4B4C4D4E4F 404142434445464748494A4B4C4D4E4F\n");
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path") + File.pathSeparator + root.resolve("bvt.jar"),
                Run.class.getName(), cards.toString()).redirectErrorStream(true).start();
        out = new BufferedReader(new InputStreamReader(child.getInputStream()));
        Writer console = new OutputStreamWriter(child.getOutputStream());
        try {
            // readLine blocks on the child, so the whole exchange runs under one 60-second
            // preemptive timeout.
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
                expect(I18n.getString("insert.card.message", "1"));
                console.write("insert 1\n");
                console.flush();
                expect("IDENTIFIED 1 true");
                expect("TAKEN 1 1");
                expect("IDLE");
                console.write("remove 1\n");
                console.flush();
                expect("STATE REPLACEMENT_REQUIRED");
                // the operator leaves: the card asked for does not come
                console.close();
                expect(I18n.getString("insert.card.message", "1"));
                // Reached only after the second insert prompt, which the closed console leaves
                // unanswered.
                expect("STATE INVALID 0");
                assertTrue(expect("ENDED").endsWith("no.more.terminals.available"));
            });
        } finally {
            child.destroy();
        }
    }
}

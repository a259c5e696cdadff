package com.sun.javacard.cjck.invoke;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javatest.Harness;
import com.sun.javatest.Status;
import com.sun.tck.bvtool.etsi.gp.CardRun;
import com.sun.tck.bvtool.terminal.CardStore;
import com.sun.tck.bvtool.terminal.StatefulCardTerminal;
import com.sun.tck.bvtool.terminal.TerminalServiceValidator;
import com.sun.tck.bvtool.terminal.TerminalsPool;
import com.sun.tck.jc.javatest.services.BVTDiscoveryUtils;
import com.sun.tck.jc.javatest.services.DiscoveryService;
import com.sun.tck.jc.javatest.services.LoggingService;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A card test run as the suite runs it: the card store and the terminal pool set up as the test
 * suite and its runner set them up, then CardTest on the stand-in card of reader 1.
 */
class CardTestJobTest {

    /** args: key list, suite root, work folder, then the arguments of CardTest. */
    public static class Run {
        public static void main(String[] args) throws Exception {
            DiscoveryService.getInstance().registerImplementationClass(BVTDiscoveryUtils.CARD_STORE_SERVICE, CardStore.class);
            DiscoveryService.getInstance().registerImplementationClass(BVTDiscoveryUtils.LOGGING_SERVICE, LoggingService.class);
            CardStore store = BVTDiscoveryUtils.getCardStore();
            store.setKeyList(args[0]);
            store.init();
            TerminalsPool.setTestHarness(new Harness(null, null, null));
            TerminalServiceValidator.setTSRoot(args[1]);
            TerminalServiceValidator.setWorkingDir(args[2]);
            TerminalsPool.checkState();
            // the card in it was checked (by the suite's card check, which the pool's tests run)
            TerminalsPool.getAvailableTerminals().get(0).setState(StatefulCardTerminal.State.VERIFIED);
            PrintWriter out = new PrintWriter(System.out, true);
            Status status = new CardTest().run(Arrays.copyOfRange(args, 3, args.length), out, out);
            System.out.println("STATUS " + status);
        }
    }

    @TempDir
    Path root;

    @Test
    void cardTestInstallsRunsAndCleansUp() throws Exception {
        CardRun run = new CardRun(root);
        Path work = Files.createDirectories(root.resolve("work"));
        Path cards = run.file("cards", "8986012345123450050 1 " + CardRun.KEY + " " + CardRun.KEY + "\n");
        Path test = run.suiteTest("tests/hello", "hello.cap", "hello.cfg", "com.example.hello.Hello", CardRun.PACKAGE);
        // the card check that the pool runs on each new card
        run.suiteTest("tests/check/card", "card.cap", "TestApplet.cfg", "com.sun.javacard.cjck.tests.check.card.TestApplet",
                "A00000006203010C0F");
        run.file("tests/check/card/TestApplet.html", "<html></html>");
        run.file("tests/hello/index.html", "<html></html>");
        String out = run.run(Run.class, cards.toString(), root.toString(), work.toString(),
                "-C", "com.sun.tck.bvtool.etsi.gp.GPCardService", "-Test", test.resolve("index.html").toString(),
                "-o", work.toString(), "-capfiledir", test.toString(), "-capfile", "hello.cap", "-M", "hello.cfg",
                "-executeClass", "com.example.hello.Hello",
                "-scriptClass", "com.sun.javacard.cjck.scripts.SelectOnly");
        // the applet of the test's CAP file was installed and selected: the card answered 9000
        // where the script expects the word of a passed test
        assertTrue(out.contains("SelectOnly: APDU 1: expected status word 0x9b00, got 0x9000"), out);
        // and the package went when the test ended
        assertTrue(out.indexOf("GP.deleteObject a00000006203010c01 deleteRelated=true") > out.indexOf("SelectOnly"), out);
        assertTrue(out.contains("STATUS Failed. APDU 1: unexpected status word"), out);
    }
}

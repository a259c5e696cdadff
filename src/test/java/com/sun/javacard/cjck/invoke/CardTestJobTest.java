package com.sun.javacard.cjck.invoke;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.tck.bvtool.etsi.gp.CardRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CardTest from its own start, as the suite's command runs it: a test of a suite on the stand-in
 * card of reader 1, after the suite's card check of that card.
 */
class CardTestJobTest {

    @TempDir
    Path root;

    @Test
    void cardTestInstallsRunsAndCleansUp() throws Exception {
        CardRun run = new CardRun(root);
        Path work = Files.createDirectories(root.resolve("work"));
        Path test = run.suiteTest("tests/hello", "hello.cap", "hello.cfg", "com.example.hello.Hello", CardRun.PACKAGE);
        // the card check that the pool runs on each new card
        run.suiteTest("tests/check/card", "card.cap", "TestApplet.cfg", "com.sun.javacard.cjck.tests.check.card.TestApplet",
                "A00000006203010C0F");
        run.file("tests/check/card/TestApplet.html", "<html></html>");
        String out = run.run(CardTest.class, "-C", "com.sun.tck.bvtool.etsi.gp.GPCardService",
                "-Test", test.resolve("index.html").toString(), "-o", work.toString(),
                "-classdir", root.resolve("classes").toString(), "-capfiledir", test.toString(),
                "-capfile", "hello.cap", "-M", "hello.cfg", "-executeClass", "com.example.hello.Hello",
                "-scriptClass", "com.sun.javacard.cjck.scripts.SelectOnly");
        // the applet of the test's CAP file was installed and selected: the card answered 9000
        // where the script expects the word of a passed test
        assertTrue(out.contains("SelectOnly: APDU 1: expected status word 0x9b00, got 0x9000"), out);
        // and the package went when the test ended
        assertTrue(out.indexOf("GP.deleteObject a00000006203010c01 deleteRelated=true") > out.indexOf("SelectOnly"), out);
        assertTrue(out.contains("CardProxy run status: Failed. APDU 1: unexpected status word"), out);
    }
}

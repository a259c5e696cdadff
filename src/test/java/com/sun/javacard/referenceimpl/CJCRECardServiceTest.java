/*
 * Exercises CJCRECardService and its LoadClassFile and Precompile subclasses against a simulator
 * started through a generated shell script, and runs the card proxy command in a child JVM. The
 * static helpers build the inputs: kit writes ri/bin/cref, classes writes one class file of
 * com.example.hello, and applets describes its one applet. Services are prepared by service, which
 * calls init and then startTest, and are closed with stopTest. Each test is bounded at 120
 * seconds.
 */
package com.sun.javacard.referenceimpl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.FrameworkException;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the reference simulator services against the simulator, converter and scriptgen
 * stand-ins, each started as a process as the services start them.
 */
@Timeout(120)
public class CJCRECardServiceTest {

    /**
     * The applet AID is the package AID with one more byte, 01. The card proxy test writes both
     * AIDs into hello.cfg in the 0x form.
     */
    static final byte[] PACKAGE_AID = {(byte) 0xA0, 0, 0, 0, 0x62, 3, 1, 0x0C, 1};
    static final byte[] APPLET_AID = {(byte) 0xA0, 0, 0, 0, 0x62, 3, 1, 0x0C, 1, 1};

    @TempDir
    Path dir;

    /**
     * Both of a service's writers go to this one buffer, so tests can find or count messages from
     * the service and the simulator.
     */
    final StringWriter log = new StringWriter();

    /** A kit folder whose bin/cref runs the simulator stand-in; returns the folder. */
    public static String kit(Path dir) throws Exception {
        // The script execs this JVM's java with the test class path, so the simulator class runs
        // as its own process with whatever arguments the service passes. The file has to be
        // executable for the service to run it.
        Path cref = dir.resolve("ri/bin/cref");
        Files.createDirectories(cref.getParent());
        Files.writeString(cref, "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '"
                + System.getProperty("java.class.path") + "' com.sun.javacard.cref.Main \"$@\"\n");
        cref.toFile().setExecutable(true);
        return dir.resolve("ri").toString();
    }

    /** The class files of package com.example.hello, with its applet class Hello. */
    public static String classes(Path dir) throws Exception {
        // The four bytes are written under com/example/hello, the folder that the package name
        // maps to.
        Path pkg = Files.createDirectories(dir.resolve("classes/com/example/hello"));
        Files.write(pkg.resolve("Hello.class"), new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE});
        return dir.resolve("classes").toString();
    }

    static AppletProperties[] applets() {
        AppletProperties applet = new AppletProperties("com.example.hello", new AppletID(PACKAGE_AID), "Hello");
        applet.setAID(new AppletID(APPLET_AID));
        return new AppletProperties[] {applet};
    }

    <T extends CJCRECardService> T service(T service, String... settings) throws Exception {
        // Every service gets -classpath with the test class path before its own settings. The work
        // folder is created before startTest receives it.
        String[] args = new String[settings.length + 2];
        args[0] = "-classpath";
        args[1] = System.getProperty("java.class.path");
        System.arraycopy(settings, 0, args, 2, settings.length);
        service.init(args, new PrintWriter(log, true), new PrintWriter(log, true));
        service.startTest(Files.createDirectories(dir.resolve("work")).toString(), 1);
        return service;
    }

    static ResponseAPDU select(CJCRECardService s, byte[] aid) throws Exception {
        return s.sendAPDU(new CommandAPDU((byte) 0, (byte) 0xA4, (byte) 4, (byte) 0, aid, 0));
    }

    @Test
    void convertsInstallsTalksRestartsAndDeletes() throws Exception {
        CJCRECardService s = service(new CJCRECardService(), "-RI", kit(dir));
        String out = dir.resolve("out").toString();
        s.powerUp();
        // The CAP and export files are expected under out in com/example/hello/javacard, named
        // after the last part of the package name.
        String cap = s.convertPackage("com.example.hello", new AppletID(PACKAGE_AID), 1, 0, classes(dir),
                dir.toString(), false, out, applets());
        assertEquals(out + "/com/example/hello/javacard/hello.cap", cap);
        assertTrue(new File(out + "/com/example/hello/javacard/hello.exp").isFile());
        assertTrue(s.installCAPFile(applets(), cap, out), log.toString());

        assertEquals(0x9000, select(s, APPLET_AID).sw());
        ResponseAPDU echo = s.sendAPDU(new CommandAPDU((byte) 0x80, (byte) 0x10, (byte) 0, (byte) 0, new byte[] {1, 2, 3}, 3));
        assertArrayEquals(new byte[] {1, 2, 3, (byte) 0x90, 0}, echo.getBytes());

        // The next power up starts a new simulator from the EEPROM file the last one saved.
        s.powerDown();
        // Between powerDown and the next powerUp no simulator runs, so an APDU fails with
        // FrameworkException.
        assertThrows(FrameworkException.class, () -> select(s, APPLET_AID));
        s.powerUp();
        // After the restart the EEPROM file must exist in the work folder, and the applet
        // installed earlier must still answer the select.
        assertTrue(Files.exists(dir.resolve("work/JCRE-EEPROM-SAVE-1.dat")));
        assertEquals(0x9000, select(s, APPLET_AID).sw());

        // The package cannot be deleted while its applet instance exists. Once the instances are
        // deleted, the package can go, and the select then answers 6A82.
        assertFalse(s.deletePackage(new AppletID(PACKAGE_AID), "com.example.hello"), "in use by its applet");
        assertTrue(s.deleteAppletInstances(applets()));
        assertTrue(s.deletePackage(new AppletID(PACKAGE_AID), "com.example.hello"));
        assertEquals(0x6A82, select(s, APPLET_AID).sw());
        s.powerDown();
        s.stopTest();
    }

    @Test
    void contactlessServiceTalksOnTheSecondPort() throws Exception {
        CJCRECardService s = service(new CJCRECardService(), "-RI", kit(dir));
        // Port 2 yields the contactless service; the call for port 1 is made too, and the
        // contactless service keeps working afterwards.
        ContactlessService cl = (ContactlessService) s.getCommunicationService(2);
        s.getCommunicationService(1);
        s.powerUp();
        cl.powerUp();
        // No applet has been installed, so the contactless select answers 6A82.
        assertEquals(0x6A82, select(cl, APPLET_AID).sw());
        // The contactless side is expected to open its socket one port above the port the service
        // reports.
        assertTrue(log.toString().contains("CONTACTLESS: Opening socket on port " + (s.getPort() + 1)), log.toString());
        cl.powerDown();
        s.powerDown();
        s.stopTest();
    }

    @Test
    void loadClassFileServiceConvertsAndInstallsEachPackage() throws Exception {
        LoadClassFileCardService s = service(new LoadClassFileCardService(), "-RI", kit(dir));
        String out = Files.createDirectories(dir.resolve("out")).toString();
        // One call converts and installs each named package, after which the applet answers the
        // select with 9000.
        assertTrue(s.loadClassFileApplets(new String[] {"com.example.hello"}, applets(), classes(dir), out), log.toString());
        assertEquals(0x9000, select(s, APPLET_AID).sw());
        // This service is expected to refuse a direct convertPackage call with FrameworkException.
        assertThrows(FrameworkException.class, () -> s.convertPackage("com.example.hello", new AppletID(PACKAGE_AID),
                1, 0, "", "", false, out, applets()));
        s.powerDown();
        s.stopTest();
    }

    /** Converts com.example.hello into a/ and com.example.util into b/, then stops: exports go to dest. */
    void precompileTwoPackages(Path dest) throws Exception {
        // -export_destination names the folder where the export files must end up once stopTest
        // runs.
        PrecompileCardService s = service(new PrecompileCardService(), "-RI", kit(dir), "-export_destination", dest.toString());
        String classes = classes(dir);
        Files.write(Files.createDirectories(dir.resolve("classes/com/example/util")).resolve("Util.class"), new byte[] {1});
        s.convertPackage("com.example.hello", new AppletID(PACKAGE_AID), 1, 0, classes, "", false, dir.resolve("a").toString(), applets());
        // The second package shares the first eight AID bytes with hello, ends in 02 instead of
        // 01, and has no applets.
        s.convertPackage("com.example.util", new AppletID(new byte[] {(byte) 0xA0, 0, 0, 0, 0x62, 3, 1, 0x0C, 2}), 1, 0,
                classes, "", false, dir.resolve("b").toString(), new AppletProperties[0]);
        // Only this call moves the export files, so the caller's assertions run after it.
        s.stopTest();
    }

    @Test
    void precompileServiceMovesExportFilesAtStop() throws Exception {
        Path dest = dir.resolve("exports");
        precompileTwoPackages(dest);
        assertTrue(Files.isRegularFile(dest.resolve("com/example/hello/javacard/hello.exp")));
        assertTrue(Files.isRegularFile(dest.resolve("com/example/util/javacard/util.exp")));
        assertFalse(Files.exists(dir.resolve("a/com/example/hello/javacard/hello.exp")));
    }

    @Test
    void precompileServiceSkipsAnExportFileAlreadyThereAndMovesTheRest() throws Exception {
        Path dest = dir.resolve("exports");
        // hello.exp is already in dest and util's folder exists but is empty. The move must leave
        // hello.exp in place without failing and still move util.exp.
        Files.write(Files.createDirectories(dest.resolve("com/example/hello/javacard")).resolve("hello.exp"), new byte[] {1});
        Files.createDirectories(dest.resolve("com/example/util/javacard"));
        precompileTwoPackages(dest);
        assertTrue(Files.isRegularFile(dest.resolve("com/example/util/javacard/util.exp")));
    }

    /** Runs the card proxy command in a child JVM as the harness does; returns its output. */
    String cardProxy(String kit, String... args) throws Exception {
        String cp = System.getProperty("java.class.path");
        // Each -s before a value hands that value to the card service, so the service sees -RI kit
        // -classpath cp -PC-i. -Test names the test folder, where hello.cfg is read through -M,
        // and the work folder serves as both output and CAP folder.
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", cp, "com.sun.javacard.cjck.invoke.CardProxyTest",
                "-s", "-RI", "-s", kit, "-s", "-classpath", "-s", cp, "-s", "-PC-i",
                "-C", CJCRECardService.class.getName(), "-Test", dir.resolve("test").toString(),
                "-o", dir.resolve("work").toString(), "-classdir", dir.resolve("classes").toString(),
                "-exportdir", dir.toString(), "-bundle_size", "0", "-capfiledir", dir.resolve("work").toString(),
                "-M", "hello.cfg"));
        cmd.addAll(java.util.Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // A nonzero exit fails the test; whether the run passed is read from the printed status
        // line.
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /** Converts package com.example.hello through the card proxy command, then installs its CAP file. */
    @Test
    void cardProxyConvertsAndInstallsThroughTheService() throws Exception {
        String kit = kit(dir);
        classes(dir);
        Files.writeString(Files.createDirectories(dir.resolve("test")).resolve("hello.cfg"),
                "package com.example.hello 0xa0:0x0:0x0:0x0:0x62:0x3:0x1:0xc:0x1 1.0\n"
                + "com.example.hello.Hello 0xa0:0x0:0x0:0x0:0x62:0x3:0x1:0xc:0x1:0x1\n");
        // Convert mode leaves hello.cap under work, which -capfiledir names, so install mode can
        // name it by a relative path.
        String out = cardProxy(kit, "-mode", "convert");
        assertTrue(out.contains("CardProxy run status: Passed."), out);
        assertTrue(Files.isRegularFile(dir.resolve("work/com/example/hello/javacard/hello.cap")));

        out = cardProxy(kit, "-mode", "install", "-capfile", "com/example/hello/javacard/hello.cap");
        assertTrue(out.contains("CardProxy run status: Passed."), out);
    }

    @Test
    void reportsASimulatorThatDoesNotStartAfterItsRetries() throws Exception {
        Path bad = dir.resolve("bad-cref");
        Files.writeString(bad, "#!/bin/sh\necho no card here >&2\nexit 3\n");
        bad.toFile().setExecutable(true);
        // -RI_RUN names the script to run directly; this one writes to stderr and exits with 3
        // each time.
        CJCRECardService s = service(new CJCRECardService(), "-RI_RUN", bad.toString(), "-DEBUG_LEVEL", "0");
        FrameworkException e = assertThrows(FrameworkException.class, s::powerUp);
        assertTrue(e.getMessage().startsWith("Can not start cref:"), e.getMessage());
        assertTrue(e.getMessage().contains("no card here"), e.getMessage());
        // Each failed start logs one Can not start cref message, so the count shows the service
        // tried exactly CREF_RESTART_ATTEMPTS times before it threw.
        assertEquals(CJCRECardService.CREF_RESTART_ATTEMPTS, log.toString().split("Can not start cref").length - 1, log.toString());
        s.stopTest();
    }

    @Test
    void aSimulatorThatCannotBeRunIsNotStartedAfterTheProcessTries() throws Exception {
        // The script is never made executable, so the process cannot start and start is expected
        // to throw CardProxyException.
        Path cref = Files.writeString(dir.resolve("cref"), "#!/bin/sh\n");
        ProcessManager manager = new ProcessManager(new Logger(0, new PrintWriter(log, true), new PrintWriter(log, true)));
        assertThrows(CardProxyException.class, () -> manager.start("cref", new String[] {cref.toString()}, null));
    }
}

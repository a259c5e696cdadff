/*
 * Runs AIDMapCreator and ConfigFileReader as commands in child JVMs and compares what they print.
 * It also drives ConfigFileReader in process, for CAP file lookup and for a file it must reject.
 * The .cfg inputs mix three AID notations: packed hex, colon-separated 0x bytes and
 * comma-separated bytes.
 */
package com.sun.javacard.cjck.invoke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javacard.cjck.userinterface.AppletProperties;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The configuration file tools, run as a user runs them: AIDMapCreator and ConfigFileReader. */
class ConfigToolsTest {

    @TempDir
    Path dir;

    /**
     * Starts main with this JVM's own class path and merges stderr into the output. A nonzero exit
     * fails the test; otherwise it returns what was printed.
     */
    private static String run(Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    @Test
    void aidMapListsTheConfigFilesOfEachAid() throws Exception {
        Files.createDirectories(dir.resolve("sub"));
        // The comma form A0,0,0,0,62,1,1 must come out as a0000000620101, each byte padded to two
        // lowercase digits, and the comment line must be skipped.
        Files.writeString(dir.resolve("a.cfg"), "// a comment\npackage p.q 0xA0:0x00:0x00:0x00:0x62:0x01 1.0\np.q.Main A0,0,0,0,62,1,1\n");
        Files.writeString(dir.resolve("sub/b.cfg"), "p.q.Other A0000000620102\n");
        Files.writeString(dir.resolve("notes.txt"), "p.q.Main A0000000620199\n");

        String out = run(AIDMapCreator.class, dir.toString());

        // Output keys are AIDs in lowercase hex, each mapped to the list of .cfg paths relative to
        // the scanned folder.
        assertTrue(out.contains("a0000000620101=[a.cfg]"), out);
        assertTrue(out.contains("a0000000620102=[sub/b.cfg]"), out);
        // a.cfg's package AID is the one of its package line; notes.txt is no configuration file
        assertTrue(out.contains("a00000006201=[a.cfg]"), out);
        // Exactly three lines are expected: the two applet AIDs and a.cfg's package AID, with
        // nothing taken from notes.txt.
        assertEquals(3, out.trim().split("\n").length, out);
    }

    @Test
    void configFileReaderPrintsTheApplets() throws Exception {
        Path cfg = dir.resolve("t.cfg");
        // the converter's form writes a byte below 0x10 with one digit
        Files.writeString(cfg, "package p.q 0xa0:0x0:0x0:0x0:0x62:0x3 1.0\np.q.Main 0xa0:0x00:0x00:0x00:0x62:0x03:0x11\n"
                + "p.q.Other 0xa0:0x0:0x0:0x0:0x62:0x3:0x1:0x5\n");

        String out = run(ConfigFileReader.class, "-f", cfg.toString());

        // Applet AIDs print in the 0x form with single-digit bytes kept as written, while the
        // package AID prints packed and padded.
        assertTrue(out.contains("applet 0: p.q.Main\t0xa0:0x0:0x0:0x0:0x62:0x3:0x11, package p.q, package AID a00000006203"), out);
        assertTrue(out.contains("applet 1: p.q.Other\t0xa0:0x0:0x0:0x0:0x62:0x3:0x1:0x5, package p.q"), out);
    }

    @Test
    void configFileReaderRejectsAChangedPackageAidAndFindsCapFiles() throws Exception {
        StringWriter log = new StringWriter();
        ConfigFileReader reader = new ConfigFileReader(new PrintWriter(log), new PrintWriter(log));
        Path cfg = dir.resolve("t.cfg");
        Files.writeString(cfg, "package p.q A000000062030 1.0\np.q.Main A00000006203\n");
        reader.read(cfg.toString());
        // Lookup goes by file name, so q.cap in any folder maps to package p.q; r.cap names no
        // package and must throw.
        AppletProperties[] applets = reader.getPropertiesByCapFile("/x/q.cap");
        assertEquals("p.q.Main", applets[0].getClassName());
        assertThrows(IllegalArgumentException.class, () -> reader.getPropertiesByCapFile("r.cap"));

        // Reading the file again after the package AID of p.q has changed must throw
        // IllegalArgumentException.
        Files.writeString(cfg, "package p.q A000000062031\n");
        assertThrows(IllegalArgumentException.class, () -> reader.read(cfg.toString()));
    }
}

package com.sun.tck.bvtool.etsi.gp;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * For the tests of the card tools: a tool root whose config.properties picks the stand-in readers,
 * a small CAP file, and a tool run in a child JVM whose operator puts the card in reader 1.
 */
public class CardRun {

    /** The package AID of the CAP file that cap() writes. */
    public static final String PACKAGE = "A00000006203010C01";

    /** The stand-in card's key. */
    private static final String KEY = "404142434445464748494A4B4C4D4E4F";

    private final Path root;

    /** The options of the tools over SMS-PP that name the stand-in card, followed by more. */
    public static String[] card(String... more) {
        String[] card = {"-ICCID", "8986012345123450050", "-KID", KEY, "-KIC", KEY};
        String[] all = Arrays.copyOf(card, card.length + more.length);
        System.arraycopy(more, 0, all, card.length, more.length);
        return all;
    }

    public CardRun(Path root) throws IOException {
        this.root = root;
        Files.writeString(root.resolve("config.properties"),
                "TerminalFactoryClass=com.sun.tck.bvtool.terminal.TestTerminalFactory\n");
    }

    /**
     * A CAP file of package PACKAGE with a Header and a Method component.
     */
    public Path cap(String name) throws IOException {
        return cap(root.resolve(name), "com.example.hello", PACKAGE);
    }

    private static Path cap(Path file, String packageName, String packageAid) throws IOException {
        byte[] aid = HexFormat.of().parseHex(packageAid);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(new byte[] {1, 0, (byte) (10 + aid.length), (byte) 0xDE, (byte) 0xCA, (byte) 0xFF, (byte) 0xED,
            1, 2, 4, 0, 1, (byte) aid.length});
        header.write(aid);
        String folder = packageName.replace('.', '/') + "/javacard/";
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(folder + "Header.cap"));
            zip.write(header.toByteArray());
            zip.putNextEntry(new ZipEntry(folder + "Method.cap"));
            zip.write(new byte[] {7, 0, 4, 1, 2, 3, 4});
        }
        return file;
    }

    /**
     * A test folder of a suite: the CAP file of the applet's package and the configuration file
     * of the package and the applet (AID: the package AID and 01).
     */
    public Path suiteTest(String folder, String capFile, String configFile, String applet, String packageAid)
            throws IOException {
        Path dir = Files.createDirectories(root.resolve(folder));
        String packageName = applet.substring(0, applet.lastIndexOf('.'));
        cap(dir.resolve(capFile), packageName, packageAid);
        Files.writeString(dir.resolve(configFile), "package " + packageName + " " + configAid(packageAid) + " 1.0\n"
                + applet + " " + configAid(packageAid + "01") + "\n");
        return dir;
    }

    /** An AID as configuration files write it: 0xa0:0x00:... */
    private static String configAid(String hex) {
        StringBuilder text = new StringBuilder();
        for (byte b : HexFormat.of().parseHex(hex)) {
            text.append(text.length() == 0 ? "" : ":").append(String.format("0x%02x", b & 0xFF));
        }
        return text.toString();
    }

    public Path file(String name, String text) throws IOException {
        return Files.writeString(root.resolve(name), text);
    }

    /**
     * Runs the class's main in the root with the card put in reader 1 on the console; returns
     * what it printed once it ended.
     */
    public String run(Class<?> main, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path") + File.pathSeparator + root.resolve("bvt.jar"),
                main.getName()));
        command.addAll(Arrays.asList(args));
        Process child = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true).start();
        try {
            return assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
                OutputStream console = child.getOutputStream();
                console.write("insert 1\n".getBytes());
                console.flush();
                String out = new String(child.getInputStream().readAllBytes());
                child.waitFor();
                return out;
            });
        } finally {
            child.destroy();
        }
    }
}

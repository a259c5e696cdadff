package com.sun.tck.jc.javatest;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.bvt.launcher.Main;
import com.sun.javacard.referenceimpl.CJCRECardServiceTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example suite (examples/) run as the README runs it: the launcher on the tool root that
 * holds the suite, the harness in its child JVM, each test through CardTest on the stand-in card.
 */
class ExampleSuiteTest {

    @TempDir
    Path root;

    /** The suite copied into the root, with lib/javatest.jar as the build makes it. */
    @BeforeEach
    void copyTheSuite() throws Exception {
        try (Stream<Path> files = Files.walk(Path.of("examples"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = root.resolve(Path.of("examples").relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        classPathJar(root.resolve("lib/javatest.jar"), "com.sun.javatest.tool.Main");
    }

    /** A jar with the classes of this build on its class path. */
    static void classPathJar(Path jar, String mainClass) throws Exception {
        List<String> classPath = new ArrayList<String>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(new File(entry).toURI().toString());
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, String.join(" ", classPath));
        Files.createDirectories(jar.getParent());
        new JarOutputStream(Files.newOutputStream(jar), manifest).close();
    }

    /** The launcher's output on the suite, with these options and answers file. */
    String launch(String answers, String... options) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), "-DCardStoreFile=" + root.resolve("cards")));
        command.addAll(Arrays.asList(options));
        command.addAll(Arrays.asList("-testsuite", root.toString(), "-workdir", root.resolve("work").toString(),
                root.resolve(answers).toString()));
        Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            return assertTimeoutPreemptively(Duration.ofSeconds(300), () -> new String(child.getInputStream().readAllBytes()));
        } finally {
            child.destroy();
        }
    }

    @Test
    void launcherRunsTheExampleSuiteOnTheStandInCard() throws Exception {
        String out = launch("example.jti", "-Dstandin.inserted=1");
        assertTrue(out.contains("hello/index.html Passed."), out);
        // the applet answers 9000 where the test expects 9B00
        assertTrue(out.contains("select/index.html Failed. APDU 1: unexpected status word"), out);
        assertTrue(out.contains("1 passed, 1 failed"), out);
    }

    /**
     * A test whose CAP file is missing is taken for a card crash: rerun after a card swap, which the
     * stand-in readers make themselves, it fails with its own message; the two readers run the
     * tests side by side, each with its own card.
     */
    @Test
    void aBrokenTestFailsAndTheRunGoesOnOnTwoReaders() throws Exception {
        Path broken = Files.createDirectories(root.resolve("tests/broken"));
        Files.writeString(broken.resolve("index.html"),
                Files.readString(root.resolve("tests/hello/index.html")).replace("hello.cap", "missing.cap"));
        Files.copy(root.resolve("tests/hello/hello.cfg"), broken.resolve("hello.cfg"));
        String out = launch("example.jti", "-Dstandin.readers=2", "-Dstandin.inserted=1,2");
        assertTrue(out.contains("broken/index.html Failed. Card service exception: "
                + "com.sun.javacard.cjck.userinterface.CardProxyException: Can not find CAP file"), out);
        assertTrue(out.contains("hello/index.html Passed."), out);
        assertTrue(out.contains("1 passed, 2 failed"), out);
        assertTrue(Files.exists(root.resolve("work/tmp/card-state-storage/8986012345123450051")), out);
    }

    /**
     * Convert mode: each test is converted, then installed on the reference simulator, by
     * CardProxyTest in another JVM (the simulator, its converter and scriptgen are the stand-ins).
     */
    @Test
    void convertModeConvertsAndInstallsInAnotherJVM() throws Exception {
        String kit = CJCRECardServiceTest.kit(root);
        classPathJar(Path.of(kit, "lib/scriptgen.jar"), "com.sun.javacard.scriptgen.Main");
        CJCRECardServiceTest.classes(root);
        Path hello = root.resolve("tests/hello/index.html");
        Files.writeString(hello, Files.readString(hello).replace("-capfile hello.cap", "-capfile com/example/hello/javacard/hello.cap"));
        for (String file : new String[] {"index.html", "select.cap", "select.cfg"}) {
            Files.delete(root.resolve("tests/select").resolve(file));
        }
        Files.writeString(root.resolve("convert.jti"), "configName=convert\ndescription=convert mode\nproduct=convert\nJC_RI_HOME=" + kit
                + "\nCardServiceClass=com.sun.javacard.referenceimpl.CJCRECardService\nCardProxyOptions=-RI " + kit
                + " -classpath " + System.getProperty("java.class.path")
                + "\nCardStoreFormat=long_format\nsystem_env=LANG=C\njava_param=\n");
        String out = launch("convert.jti", "-Dstandin.inserted=1");
        assertTrue(out.contains("hello/index.html Passed."), out);
        assertTrue(out.contains("1 passed, 0 failed"), out);
        assertTrue(Files.exists(root.resolve("work/hello/index/com/example/hello/javacard/hello.cap")), out);
    }
}

package com.sun.tck.jc.javatest;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.bvt.launcher.Main;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example suite (examples/) run as the README runs it: the launcher on the tool root that
 * holds the suite, the harness in its child JVM, each test through CardTest on the stand-in card.
 */
class ExampleSuiteTest {

    @TempDir
    Path root;

    @Test
    void launcherRunsTheExampleSuiteOnTheStandInCard() throws Exception {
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
        // lib/javatest.jar as the build makes it, with the classes of this build on its class path
        List<String> classPath = new ArrayList<String>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(new File(entry).toURI().toString());
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "com.sun.javatest.tool.Main");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, String.join(" ", classPath));
        new JarOutputStream(Files.newOutputStream(root.resolve("lib/javatest.jar")), manifest).close();

        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), Main.class.getName(),
                "-DCardStoreFile=" + root.resolve("cards"), "-Dstandin.inserted=1",
                "-testsuite", root.toString(), "-workdir", root.resolve("work").toString(),
                root.resolve("example.jti").toString()).redirectErrorStream(true).start();
        try {
            String out = assertTimeoutPreemptively(Duration.ofSeconds(120),
                    () -> new String(child.getInputStream().readAllBytes()));
            assertTrue(out.contains("hello/index.html Passed."), out);
            // the applet answers 9000 where the test expects 9B00
            assertTrue(out.contains("select/index.html Failed. APDU 1: unexpected status word"), out);
            assertTrue(out.contains("1 passed, 1 failed"), out);
        } finally {
            child.destroy();
        }
    }
}

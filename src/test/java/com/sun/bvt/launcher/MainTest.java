/*
 * Checks the launcher end to end: each case builds throwaway jars under a temporary root, starts
 * the launcher in a child JVM with a chosen class path and TCK_HOME, and reads back its exit
 * status and merged output. The fake harness at lib/javatest.jar echoes its arguments, one system
 * property and its JVM options. That lets the assertions see how the launcher found the root and
 * how it split its own arguments between the JVM and the harness.
 */
package com.sun.bvt.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the launcher as a user does, in a child JVM, on a root whose lib/javatest.jar is a fake harness. */
class MainTest {

    /** The fake harness: prints what it was given and exits with status 3. */
    public static class FakeHarness {
        /**
         * Each printed line is a marker the test searches for, and exit status 3 must reach the
         * test through the launcher's own exit status.
         */
        public static void main(String[] args) throws Exception {
            System.out.println("ARGS " + String.join(" ", args));
            System.out.println("PROP " + System.getProperty("bvt.option"));
            System.out.println("JVM " + java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments());
            // Because of the pause before the last line, the output is only complete if the
            // launcher waits for the harness to end and passes on all of its output.
            Thread.sleep(500);
            System.out.println("LAST LINE");
            System.exit(3);
        }
    }

    @TempDir
    Path root;

    /**
     * Writes an empty jar whose manifest alone matters: Main-Class picks the class to start, and
     * Class-Path, resolved against the jar, says where that class is found. Parent folders are
     * created so lib/ need not exist yet.
     */
    private static void jar(Path file, String mainClass, String classPath) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
        Files.createDirectories(file.getParent());
        new JarOutputStream(new FileOutputStream(file.toFile()), manifest).close();
    }

    private static String dirUrl(String property) {
        return new File(System.getProperty(property)).toURI().toString();
    }

    /**
     * Returns the exit status as text in element 0 and the combined stdout and stderr in element
     * 1. TCK_HOME is removed from the inherited environment so only a non-null tckHome can name
     * the root. All output is read before waitFor so the child cannot block on a full pipe.
     */
    private String[] run(String classPath, String tckHome, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", classPath, Main.class.getName()));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
        builder.environment().remove("TCK_HOME");
        if (tckHome != null) {
            builder.environment().put("TCK_HOME", tckHome);
        }
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes());
        return new String[] { String.valueOf(process.waitFor()), out };
    }

    @Test
    void runsTheHarnessFromTheRootItFinds() throws Exception {
        // classes is a plain path because it becomes the child's class path; testClasses is a URL
        // because the fake harness jar's Class-Path needs one to reach FakeHarness.
        String classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String testClasses = new File(FakeHarness.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toURI().toString();
        jar(root.resolve("lib/javatest.jar"), FakeHarness.class.getName(), testClasses);

        // -testsuite names the root; -D options go to the child JVM, the rest to the harness
        String[] result = run(classes, null, "-Dbvt.option=on", "-testsuite", root.toString(), "-batch");
        assertEquals("3", result[0], result[1]);
        assertTrue(result[1].contains("ARGS -testsuite " + root + " -batch"), result[1]);
        assertTrue(result[1].contains("PROP on"), result[1]);
        assertTrue(result[1].contains("LAST LINE"), result[1]);
        // The launcher is expected to put lib/bvt-scio.jar of the root it found on the harness
        // JVM's boot class path, which FakeHarness prints among its input arguments.
        assertTrue(result[1].contains("-Xbootclasspath/a:" + root + "/lib/bvt-scio.jar"), result[1]);

        // TCK_HOME names it when there is no -testsuite
        result = run(classes, root.toString(), "-batch");
        assertEquals("3", result[0], result[1]);
        assertTrue(result[1].contains("ARGS -batch"), result[1]);

        // else the jar on the class path whose Main-Class is the launcher: <root>/lib/bvt.jar
        Path launcherJar = root.resolve("lib/bvt.jar");
        // Here the class path is the launcher jar alone, and its Class-Path entry is what reaches
        // the launcher classes.
        jar(launcherJar, Main.class.getName(), new File(classes).toURI() + "/");
        result = run(launcherJar.toString(), null);
        assertEquals("3", result[0], result[1]);
        assertTrue(result[1].contains("-Xbootclasspath/a:" + root + "/lib/bvt-scio.jar"), result[1]);
    }
}

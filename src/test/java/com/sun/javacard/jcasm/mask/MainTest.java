/*
 * Runs the mask generator's Main in a child JVM whose working folder is the temporary folder, so
 * relative names in arguments and outputs land there. Two small .jca packages feed the cref and
 * size generators. The failure test checks the exit status and the error summary, and that no
 * output file is left behind.
 */
package com.sun.javacard.jcasm.mask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the mask generator as a user does, in a child JVM, on two small .jca files. */
class MainTest {

    @TempDir
    Path dir;

    private String output;

    /**
     * Keeps the merged stdout and stderr in output for later assertions and messages, and returns
     * the exit status.
     */
    private int run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        output = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    /**
     * hello has one applet and an install method. util has no applet and one method of four
     * instructions, sload_0, sload_1, sadd and sreturn, which gives its 4 code bytes.
     */
    private void jca() throws Exception {
        Files.writeString(dir.resolve("hello.jca"), ".package com/example/hello {\n"
                + " .aid 0xA0:0x0:0x0:0x0:0x62:0x3:0x1;\n .version 1.2;\n"
                + " .applet { 0xA0:0x0:0x0:0x0:0x62:0x3:0x1:0x1 Hello; }\n"
                + " .class public Hello 0 extends 0.3 {\n"
                + "  .method public static install([BSB)V 0 { .stack 2; L0: new 1; dup; invokespecial 2; return; }\n"
                + " }\n}\n");
        Files.writeString(dir.resolve("util.jca"), ".package com/example/util {\n"
                + " .aid 0xA0:0x0:0x0:0x0:0x62:0x3:0x2;\n .version 2.0;\n"
                + " .class public Util 0 extends 0.0 { .method public static add(SS)S 0 { sload_0; sload_1; sadd; sreturn; } }\n}\n");
    }

    @Test
    void writesTheMaskForCrefAndSize() throws Exception {
        jca();
        // The key names the applet by its package path and class, and the mask is expected to hold
        // an install parameters section for it.
        Files.writeString(dir.resolve("mask.cfg"), "com/example/hello/Hello__INSTALL_PARAMS=0x01, 2\n");
        assertEquals(0, run("-c", "mask.cfg", "-o", "mask.c", "cref", "hello.jca", "util.jca"), output);
        String mask = Files.readString(dir.resolve("mask.c"));
        assertTrue(mask.contains("/* Package Table entry for com/example/hello@"), mask);
        assertTrue(mask.contains("/* Package Table entry for com/example/util@"), mask);
        assertTrue(mask.contains("/* Install parameters for Applet  com/example/hello/Hello */"), mask);
        assertTrue(mask.contains("0x02, 0x00, 0x01, 0x00,  /*Minor and Major versions*/"), mask);

        // In -osize.txt the option value is joined to the flag. The report adds up the code bytes
        // of both packages: 6 plus 4 makes 10.
        assertEquals(0, run("-osize.txt", "size", "hello.jca", "util.jca"), output);
        assertEquals("com/example/hello: 1 applet(s), 1 method(s), 6 code bytes\n"
                + "com/example/util: 0 applet(s), 1 method(s), 4 code bytes\n"
                + "total: 2 package(s), 10 code bytes\n", Files.readString(dir.resolve("size.txt")));

        // -version runs alone, with no generator or inputs, and still exits with 0.
        assertEquals(0, run("-version"), output);
        assertTrue(output.contains("mask generator"), output);
    }

    @Test
    void reportsAMissingInputAndAnUnknownTarget() throws Exception {
        jca();
        // One missing input fails the whole run even though hello.jca exists, and mask.c must not
        // be written.
        assertEquals(1, run("-o", "mask.c", "cref", "missing.jca", "hello.jca"), output);
        assertTrue(output.contains("java.io.FileNotFoundException: missing.jca"), output);
        assertTrue(output.contains("0 warning(s), 1 error(s)"), output);
        assertFalse(Files.exists(dir.resolve("mask.c")));

        // An unknown generator name is reported as an error, together with the usage text.
        assertEquals(1, run("-o", "mask.c", "rom", "hello.jca"), output);
        assertTrue(output.contains("error: unknown generator: rom"), output);
        assertTrue(output.contains("Usage:"), output);
        assertFalse(Files.exists(dir.resolve("mask.c")));
    }
}

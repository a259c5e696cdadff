/*
 * Runs ExceptionToStatusGenerator.main on an applet source and a plain class with stdout captured,
 * then checks the messages, that the applet's process body was wrapped in a try with a catch for
 * the out-of-bounds exception, that the plain file is unchanged, and that the rewritten applet
 * still compiles.
 */
package com.sun.tck.jc.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The generator run on two applet sources as its command line does, the rewritten one compiled. */
class ExceptionToStatusGeneratorTest {

    @TempDir
    Path dir;

    @Test
    void wrapsTheProcessBodyAndSkipsASourceWithoutOne() throws Exception {
        Path applet = dir.resolve("A.java");
        // s[2] on a one-element array compiles but throws ArrayIndexOutOfBoundsException when run;
        // the é is two bytes in the UTF-8 that writeString uses, so character and byte offsets in
        // the file differ after it.
        Files.writeString(applet, "import javacard.framework.*;\n"
                + "public class A extends Applet {\n"
                + "    public void process(APDU apdu) {\n"
                + "        short[] s = new short[1];\n"
                + "        s[2] = 0; // é: one character, two bytes\n"
                + "    }\n"
                + "}\n");
        Path plain = dir.resolve("B.java");
        // process takes an Object, not an APDU, so this source is expected to be skipped and kept
        // byte for byte.
        String plainText = "public class B {\n    public void process(Object o) {\n    }\n}\n";
        Files.writeString(plain, plainText);

        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped to catch the generator's messages and restored in finally even if
        // main throws.
        System.setOut(new PrintStream(out, true));
        try {
            ExceptionToStatusGenerator.main(new String[] {applet.toString(), plain.toString()});
        } finally {
            System.setOut(stdout);
        }

        assertTrue(out.toString().contains("Generated MultiTest methods in " + applet), out.toString());
        assertTrue(out.toString().contains("Skipped MultiTest methods generation for " + plain), out.toString());
        String rewritten = Files.readString(applet);
        assertTrue(rewritten.contains("try {// Added by DoTestGenerator"), rewritten);
        assertTrue(rewritten.contains("catch (ArrayIndexOutOfBoundsException ex)"), rewritten);
        assertEquals(plainText, Files.readString(plain));
        // The test class path supplies javacard.framework; a return code of 0 shows the inserted
        // try and catch form valid Java.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(),
                "-cp", System.getProperty("java.class.path"), applet.toString());
        assertEquals(0, rc, rewritten);
    }
}

/*
 * Tests both TLV layers. It runs their encoder mains in a child JVM, then round-trips a nested BER
 * structure whose lengths need more than one byte. It also checks the messages for lengths that
 * are malformed. runMain is shared with other test classes in the package.
 */
package com.sun.tck.bvtool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.tck.bvtool.tlv.ConstructedTLV;
import com.sun.tck.bvtool.tlv.EncodingException;
import com.sun.tck.bvtool.tlv.RawTLV;
import com.sun.tck.bvtool.tlv.TLV;
import com.sun.tck.bvtool.tlv.TLVBuffer;
import com.sun.tck.bvtool.tlv.TLVPrototypeFactory;
import com.sun.tck.bvtool.tlv.TLVUtils;
import com.sun.tck.me.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The TLV layers of com.sun.tck.bvtool (tlv and etsi.tlv): encoders, BER parse and encode. */
class TLVTest {

    /** Runs a main class in a child JVM, as its users do, and gives its output. */
    static String runMain(String mainClass) throws Exception {
        // Starts the java of the running JDK with the same class path, and merges stderr into
        // stdout.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), mainClass).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            // The output is read fully before waitFor, so the child cannot block on a full pipe.
            in.transferTo(out);
        }
        // A nonzero exit fails the test and shows the captured output.
        assertEquals(0, p.waitFor(), out.toString());
        // Trimming removes the trailing line break, so the output can be compared as one string.
        return out.toString().trim();
    }

    @Test
    void encoderMainsPrintTheirNestedTags() throws Exception {
        // The two layers' mains print different bytes, so each one is checked on its own.
        assertEquals("f119f20b01020304e2050102030405051112131415f30421222324",
                runMain("com.sun.tck.bvtool.tlv.TLVEncoder"));
        assertEquals("f119f20b01020304e205010203040505111222334df30421222324",
                runMain("com.sun.tck.bvtool.etsi.tlv.TLVEncoder"));
    }

    @Test
    void nestedTlvRoundTripsWithLongLengths() throws Exception {
        byte[] big = new byte[300];
        Arrays.fill(big, (byte) 0x5A);
        // The inner structure holds a 7-byte AID element and a 300-byte element; the outer one
        // adds a one-byte element after it.
        ConstructedTLV inner = new ConstructedTLV();
        inner.setTag((byte) 0xE3, null);
        inner.add(new RawTLV((byte) 0x4F, "A0000000620001"));
        inner.add(new RawTLV((byte) 0xC4, big));
        ConstructedTLV outer = new ConstructedTLV();
        outer.setTag((byte) 0xE1, null);
        outer.add(inner);
        outer.add(new RawTLV((byte) 0x80, "01"));

        byte[] encoded = outer.toByteArray();
        // the 300-byte value needs 82 01 2C, and both enclosing lengths grow past one byte
        assertEquals("e1820140e3820139", Utils.canonize(encoded, 0, 8));
        assertEquals("c482012c", Utils.canonize(encoded, 17, 4));
        // The 4F element takes 9 bytes and the C4 element 4 + 300 = 304, so the inner value is 313
        // (0x139) and the inner TLV is 317. Adding 3 for the 80 element gives an outer value of
        // 0x140, plus 4 header bytes. The C4 header sits at 4 + 4 + 9 = 17.
        assertEquals(0x140 + 4, encoded.length);

        TLV parsed = TLVUtils.parse(new TLVPrototypeFactory(true), new TLVBuffer(encoded));
        assertTrue(parsed instanceof ConstructedTLV);
        // Parsing and then re-encoding must give back the exact bytes.
        assertArrayEquals(encoded, parsed.toByteArray());

        com.sun.tck.bvtool.etsi.tlv.ConstructedTLV etsi = new com.sun.tck.bvtool.etsi.tlv.ConstructedTLV();
        // The etsi layer has to decode the same bytes and encode them to the same result.
        etsi.decode(new com.sun.tck.bvtool.etsi.tlv.TLVPrototypeFactory(),
                new com.sun.tck.bvtool.etsi.tlv.TLVBuffer(encoded));
        assertArrayEquals(encoded, etsi.toByteArray());
    }

    @Test
    void malformedLengthIsReported() {
        TLVPrototypeFactory factory = new TLVPrototypeFactory(true);
        // The e3 value holds 4 bytes. Its 4f element claims 5, but only a0 00 are left after its
        // tag and length.
        EncodingException e = assertThrows(EncodingException.class,
                () -> TLVUtils.parse(factory, new TLVBuffer(Utils.parse("e3 04 4f 05 a0 00"))));
        assertEquals("Length 5 exceeds the 2 bytes left", e.getMessage());
        e = assertThrows(EncodingException.class,
                () -> TLVUtils.parse(factory, new TLVBuffer(Utils.parse("4f 85 00 00 00 00 01 aa"))));
        assertEquals("Unsupported length form: 0x85", e.getMessage());
    }
}

package com.sun.tck.bvtool.gp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.tck.bvtool.etsi.gp.CardRun;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The older GlobalPlatform card service, from its command line. */
class GPCardServiceTest {

    @TempDir
    Path root;

    @Test
    void mainRunsACommandOfTheService() throws Exception {
        String out = new CardRun(root).run(GPCardService.class, "A000000003000000", "selectInstaller");
        assertTrue(out.contains("START SESSION"), out);
        // the card took the host cryptogram
        assertTrue(out.endsWith("CAD:>>> Response APDU (SW:0x9000)\n"), out);
    }
}

/*
 * Calls doGet and doOptions on a new ScwsExtensionService with null arguments and checks that each
 * throws a ScwsException whose getReason() returns 3.
 */
package uicc.scws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ScwsExtensionServiceTest {

    @Test
    void everyMethodIsRejectedWithReasonThree() {
        ScwsExtension service = new ScwsExtensionService();
        assertEquals(3, assertThrows(ScwsException.class, () -> service.doGet(null, null)).getReason());
        assertEquals(3, assertThrows(ScwsException.class, () -> service.doOptions(null, null)).getReason());
    }
}

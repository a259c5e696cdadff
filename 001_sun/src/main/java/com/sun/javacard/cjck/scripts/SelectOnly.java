/*
 * Passes when selecting the applet returns the test-passed status word 0x9B00.
 */
package com.sun.javacard.cjck.scripts;

import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javatest.Status;

/**
 * Selects the test applet and expects the test-passed status word.
 */
public class SelectOnly extends StdScript {
  
    public static short SW_SELECT_PASSED = (short) 0x9000;
  
    public static short SW_DO_TEST_PASSED = (short) 0x9B00;

    @Override
    public Status runScript() throws CardProxyException {
    
        // The expected status here is 0x9B00, not the usual 0x9000.
        select(args.getExecuteClass(), SW_DO_TEST_PASSED);
    
        return Status.passed("");
    
    }
  
}

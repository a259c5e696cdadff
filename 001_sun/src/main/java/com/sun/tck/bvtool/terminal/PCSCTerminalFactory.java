/*
 * Returns the terminals of the platform's default javax.smartcardio TerminalFactory, which is
 * obtained once when the class loads and shared by all instances.
 */
package com.sun.tck.bvtool.terminal;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

public class PCSCTerminalFactory implements CardTerminalFactory {

    private static TerminalFactory terminalFactory = TerminalFactory.getDefault();

    public CardTerminals terminals() {
        return terminalFactory.terminals();
    }

}

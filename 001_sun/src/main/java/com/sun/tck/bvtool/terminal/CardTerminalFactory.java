/*
 * Supplies the javax.smartcardio CardTerminals collection through which card readers are reached.
 */
package com.sun.tck.bvtool.terminal;

import javax.smartcardio.CardTerminals;

public interface CardTerminalFactory {

    public CardTerminals terminals();
}

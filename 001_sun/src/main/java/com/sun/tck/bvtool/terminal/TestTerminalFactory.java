/*
 * Serves the one shared TestCardTerminals instance as the terminal list.
 */
package com.sun.tck.bvtool.terminal;

import javax.smartcardio.CardTerminals;

public class TestTerminalFactory implements CardTerminalFactory {
  private static CardTerminals terminals = TestCardTerminals.getInstance();

  public CardTerminals terminals() {
    return terminals;
  }
}

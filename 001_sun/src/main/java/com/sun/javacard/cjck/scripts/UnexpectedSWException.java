/*
 * A script failure that keeps the card's response APDU, which callers can read back through
 * getResponseAPDU.
 */
package com.sun.javacard.cjck.scripts;

import com.sun.javacard.cjck.userinterface.ResponseAPDU;

public class UnexpectedSWException extends ScriptFailException {
  private ResponseAPDU response;

  public UnexpectedSWException(ResponseAPDU response) {
    // Passes an empty message to the parent failure, so the stored response is what this exception
    // adds.
    super("");
    this.response = response;
  }

  public ResponseAPDU getResponseAPDU() {
    return response;
  }
}

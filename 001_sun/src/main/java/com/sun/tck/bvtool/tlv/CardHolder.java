/*
 * Lets an object receive a Card; the TLV factory calls init right after creating it.
 */
package com.sun.tck.bvtool.tlv;

import com.sun.tck.bvtool.terminal.Card;

public interface CardHolder {
    void init(Card card);
}

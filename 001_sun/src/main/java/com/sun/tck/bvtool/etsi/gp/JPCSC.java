package com.sun.tck.bvtool.etsi.gp;

/**
 * The reader driver that the command line picks (setDriver("JPCSC")): the card in the first
 * terminal of the pool, through javax.smartcardio.
 */
public class JPCSC extends GPCardService.CardReader {
}

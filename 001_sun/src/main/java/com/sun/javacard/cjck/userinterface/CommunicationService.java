package com.sun.javacard.cjck.userinterface;

/**
 * A <code>CommunicationService</code> provides low level card communication
 * capabilities to applications.
 */
public interface CommunicationService {
	
	/**
	 * Powers up the card. The communication with the card is not available
	 * until the card is powered up. This method is harmless if the card has
	 * already powered up before the method is called.
	 * @throws CardProxyException Communication Error.
	 */
	void powerUp() throws CardProxyException;
	
	/**
	 * Powers down the card. If the card has not been powered up, then 
	 * the method is harmless.
	 * @throws CardProxyException Communication Error.
	 */
	void powerDown() throws CardProxyException;
	
	/**
	 * Resests the card. This method is equivalent to calling
	 * <code> powerDown(); powerUp(); </code>.
	 * However, it can be implemented more efficiently, especially for contactless
	 * cards. For most services to run, the card has to be reset. The service will try
	 * to reset the card before load/install process starts.
	 * @throws CardProxyException Communication Error.
	 */
	void reset() throws CardProxyException;
	
	/**
	 * Sends the given APDU command to the card. The card acknowledges the receipt of the
	 * APDU and sends the response APDU. 
	 * <p>
	 * Note that <code>ResponseAPDU</code> contains a status response. However, 
	 * the method uses a <code>NullPointerException</code> if <code>command</code>
	 * is null and a <code>CardProxyException</code> for communication related problems.
	 * @param command the APDU command to be sent to the card.
	 * @return the APDU response sent from the card.
	 * @throws CardProxyException communication error.
	 */
	ResponseAPDU sendAPDU(CommandAPDU command) throws CardProxyException;
}

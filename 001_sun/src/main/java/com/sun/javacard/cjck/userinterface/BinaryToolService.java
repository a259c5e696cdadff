package com.sun.javacard.cjck.userinterface;

import com.sun.tck.bvtool.terminal.StatefulCardTerminal;

/**
 * The BinaryToolService is a CJCKCardService and is used by the bvtool to access
 * a CJCKCardService. It extends the CJCKCardService interface with a few methods
 *
*/
public interface BinaryToolService extends CJCKCardService {

    /**
     * Set the real CJCKCardService.
     * @param service The real CJCKCardService.
     */
    void setRealCardService(CJCKCardService service);

    /**
     * Set the StatefulCardTerminal on which this CardService has been
     * initialized.
     * @param terminal
     */
    public void setCardTerminal(StatefulCardTerminal terminal);

    /**
     * Get the StatefulCardTerminal this CardService is running on.
     * @return the StatefulCardTerminal
     */
    StatefulCardTerminal getCardTerminal();

    /**
     * Indicate the termial is no longer being used and may possibly be reused.
     */
    void releaseTerminal();

    /**
     * In case of a failure of a test leave the card clean and force to delete
     * al installed packages on the card.
     * @throws CardProxyException
     */
    void deleteInstalledPackages() throws CardProxyException ;

    /**
     * Initialize the CardService.
     */
    boolean initializeCardService();

    /**
     * Validate the initialized CardService.
     */
    boolean validateCardService();

    /**
     * Set the state of the CardService. The state may also be modified by
     * the CardService.
     * @param state The new state.
     */
    void setState(StatefulCardTerminal.State state);

    /**
     * Get the state of the CardService.
     * @return the state.
     */
    StatefulCardTerminal.State getState();

    /**
     * Get the name of the CardService.
     * @return the name.
     */
    String getTerminalName();

    /**
     * Set the name of the CardService.
     * @param name The name.
     */
    void setTerminalName(String name);

}

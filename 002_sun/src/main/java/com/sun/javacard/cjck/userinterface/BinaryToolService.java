package com.sun.javacard.cjck.userinterface;

import com.sun.tck.bvtool.terminal.StatefulCardTerminal;

/**
 * This class provides the extended services for the binary test tool.
 */
public interface BinaryToolService extends CJCKCardService {

    /**
     * Set the real service provided by end user.
     */
    public void setRealCardService(CJCKCardService cs);

    /**
     * Set the terminal of the card service.
     */
    public void setCardTerminal(StatefulCardTerminal terminal);

    /**
     * Get the terminal of the card service.
     */
    public StatefulCardTerminal getCardTerminal();

    /**
     * Release the terminal in use.
     */
    public void releaseTerminal();

    /**
     * Delete previously installed packages that have not yet been deleted.
     *
     * @throws FrameworkException on error
     */
    public void deleteInstalledPackages() throws FrameworkException;

    /**
     * Initialize the card service.
     *
     * @return true if it is success
     */
    public boolean initializeCardService();

    /**
     * Validate the card service whether it is available.
     *
     * @return true if it is available
     */
    public boolean validateCardService();

    /**
     * Set the terminal state of the card service.
     */
    public void setState(com.sun.tck.bvtool.terminal.StatefulCardTerminal.State state);

    /**
     * Get the terminal state of the card service.
     */
    public com.sun.tck.bvtool.terminal.StatefulCardTerminal.State getState();

    /**
     * Get the terminal name of the card service.
     */
    public String getTerminalName();

    /**
     * Set the terminal name of the card service.
     */
    public void setTerminalName(String name);
}

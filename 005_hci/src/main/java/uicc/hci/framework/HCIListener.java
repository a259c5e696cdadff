package uicc.hci.framework;

/**
 * The base of the listeners that receive the events of an HCI service.
 */
public interface HCIListener {
}

package uicc.hci.framework;

/**
 * A service of the HCI framework, as HCIDevice.getHCIService hands it out.
 */
public interface HCIService {
}

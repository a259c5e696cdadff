package uicc.hci.framework;

/**
 * The base of the listeners that receive the events of an HCI service.
 */
public interface HCIListener {

    /** Called by the HCI framework with the service that raised the event and the event's code. */
    void handleHCIServiceEvent(HCIService service, byte event);
}

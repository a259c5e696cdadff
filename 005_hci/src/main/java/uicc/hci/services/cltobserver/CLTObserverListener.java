package uicc.hci.services.cltobserver;

import uicc.hci.framework.HCIListener;

/**
 * This interface has to be implemented by any class which is intended to handle
 * service events of the CLT Observer Service.
 *
 * A registered CLTObserverListener will be informed asynchronously when a
 * CLT Type A transaction was executed.
 * <pre>
 * Example:
 * public class MyApplet extends Applet implements CLTObserverListener{
 *
 *  public void handleHCIServiceEvent(HCIService service, byte event) {
 *      switch (event) {
 *          case CLTObserverListener.EVENT_CLT_TRANSACTION_A_DONE: {
 *                  CLTObserverService cltObserverService = (CLTObserverService)service;
 *              }
 *              break;
 *          ...
 *          default: ISOException.throwIt((short)(ISO7816.SW_WARNING_STATE_UNCHANGED + 10));
 *          break;
 *      }
 *  }
 * }
 * </pre>
 */
public interface CLTObserverListener extends HCIListener {

    /** This event indicates, that a CLT Type A transaction was executed.
     *  No specific type information is provided.
     */
    public static final byte EVENT_CLT_TRANSACTION_A_DONE = (byte)0x61;
}

package com.example.uicc;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import uicc.hci.framework.HCIService;
import uicc.hci.services.cltobserver.CLTObserverListener;
import uicc.hci.services.cltobserver.CLTObserverService;
import uicc.scws.HttpRequest;
import uicc.scws.HttpResponse;
import uicc.scws.ScwsException;
import uicc.scws.ScwsExtensionService;

/**
 * An example of the UICC API used as an applet uses it: the applet counts the contactless
 * transactions that the CLT observer service reports, and its Smart Card Web Server pages answer
 * GET and refuse every other method with reason 3.
 */
public class TransitApplet extends Applet implements CLTObserverListener {

    short transactions;
    short pagesServed;
    final Pages pages = new Pages();

    /** The applet's pages: GET is answered, the other methods keep the refusal they inherit. */
    class Pages extends ScwsExtensionService {
        public void doGet(HttpRequest request, HttpResponse response) throws ScwsException {
            pagesServed++;
        }
    }

    public void handleHCIServiceEvent(HCIService service, byte event) {
        switch (event) {
            case CLTObserverListener.EVENT_CLT_TRANSACTION_A_DONE: {
                    CLTObserverService cltObserverService = (CLTObserverService) service;
                    transactions++;
                }
                break;
            default: ISOException.throwIt((short) (ISO7816.SW_WARNING_STATE_UNCHANGED + 10));
                break;
        }
    }

    /** The applet's work comes through its events and pages; a command gets no data back. */
    public void process(APDU apdu) {
    }

    /**
     * Plays the UICC runtime, which is not here: hands the applet two transaction events and an
     * event it does not know, and its pages a GET and a POST, printing what each gives.
     */
    public static void main(String[] args) {
        TransitApplet applet = new TransitApplet();
        CLTObserverService service = new CLTObserverService() { };
        applet.handleHCIServiceEvent(service, EVENT_CLT_TRANSACTION_A_DONE);
        applet.handleHCIServiceEvent(service, EVENT_CLT_TRANSACTION_A_DONE);
        System.out.println("transactions: " + applet.transactions);
        try {
            applet.handleHCIServiceEvent(service, (byte) 0x62);
        } catch (ISOException e) {
            System.out.println("event 0x62 refused: " + Integer.toHexString(e.getReason()));
        }
        applet.pages.doGet(null, null);
        System.out.println("GET answered, pages served: " + applet.pagesServed);
        try {
            applet.pages.doPost(null, null);
        } catch (ScwsException e) {
            System.out.println("POST refused, reason " + e.getReason());
        }
    }
}

/*
 * Gives the CLT observer service its own type, with no members beyond HCIService.
 */
package uicc.hci.services.cltobserver;

import uicc.hci.framework.HCIService;

public interface CLTObserverService extends HCIService {

}

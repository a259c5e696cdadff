/*
 * Pairs a contactless card service with a contacted one and routes shared state through that
 * partner: the port is the partner's port plus one, the running flag is set on both, and the
 * process descriptor is borrowed from the partner. On power-up, the partner is powered first when
 * this is the main communication service. A logical channel is then opened and closed on the
 * contacted card, and only after that does this service power up itself. setContactedService must
 * be called before getPort, initiateContacted or a main-service powerUp, because those use the
 * partner without a null check.
 */
package com.sun.javacard.referenceimpl;

import com.sun.javacard.apduio.TLP224Exception;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.FrameworkException;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Implementation of Javacard contactless services.
 */
public class ContactlessService extends CJCRECardService {
    
    /** Service related with this particular contactless service. */
    protected CJCRECardService contactedService;
    
    void setContactedService(CJCRECardService service) {
        contactedService = service;
    }
    
    /** @inheritDoc */
    @Override
    public boolean isCrefRunning() {
        if (contactedService != null) {
            return contactedService.isCrefRunning();
        }
        return super.isCrefRunning();
    }
    
    @Override
    int getPort() {
        // Derived from the partner, so a contacted port of 9025 gives 9026.
        return contactedService.getPort() + 1;
    }
    
    /** @inheritDoc */    
    @Override
    public void startCref() throws FrameworkException {
        super.startCref();
        if (contactedService != null) {
            // Marks the partner as running too, so both report the cref started by this call.
            contactedService.crefRunning = true;
        }
    }
    
    /** @inheritDoc */    
    @Override
    public void powerDownCad() throws TLP224Exception, IOException {
        log.log("powerDownCad()", Logger.DEBUG_TRACE);
        cad.powerDown();
    }        

    /** @inheritDoc */    
    @Override
    public void stopCref() {
        // do nothing.
    }

    /** @inheritDoc */    
    @Override
    public ProcessManager.Descriptor getCurrentProcDescriptor() {
        if (currentProcDescriptor == null && contactedService != null) {
            // Lazily copied from the partner on the first call and then kept in the field.
            currentProcDescriptor = contactedService.getCurrentProcDescriptor();
        }
        return currentProcDescriptor;
    }
    
    @Override
    public void init(String[] args, PrintWriter out, PrintWriter ref) {
        super.init(args, out, ref);
        log = new PrefixLogger("CONTACTLESS: ", Logger.DEBUG_TRACE, out, ref);
    }

    /** @inheritDoc */
    @Override
    public void powerUp() throws FrameworkException {
        log.log("powerUp()", Logger.DEBUG_TRACE);
        if (isMainCommunicationService) {
            log.log("Call contacted service powerUp from contactless service", Logger.DEBUG_TRACE);
            // Powers up the contacted side first, so the channel APDUs below have a powered card.
            contactedService.powerUp();
        }
        // initiate contacted card.
        initiateContacted();      
        super.powerUp();
    }

    /** @inheritDoc */    
    @Override
    public void powerDown() throws FrameworkException {
        super.powerDown();
        if (isMainCommunicationService) {
            // Powers down the partner only after this service, the reverse of the powerUp order.
            contactedService.powerDown();
        }
    }
    
    /**
     * Sends channel open and channel close APDUs to the contacted card.
     */
    protected void initiateContacted() throws FrameworkException {
        // open and then close a logical channel
        CommandAPDU openChCmd = new CommandAPDU((byte) 0x00, (byte)0x70, (byte)0x00, (byte)0x01, new byte[0], 0);
        // Both commands have empty data and Le 0, so CommandAPDU picks CASE_1 and sends only the
        // four header bytes.
        CommandAPDU closeChCmd = new CommandAPDU((byte) 0x0, (byte)0x70, (byte) 0x80, (byte)0x01, new byte[0], 0);
        contactedService.sendAPDU(openChCmd);
        contactedService.sendAPDU(closeChCmd);
    }
}

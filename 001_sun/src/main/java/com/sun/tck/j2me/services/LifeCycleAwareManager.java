package com.sun.tck.j2me.services;

import com.sun.tck.j2me.J2MEUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

/**
 * This helper class makes easier managing multiple LifeCycleAware object.
 * it implements the LifeCycleAware interface and
 * the start() and stop() methods will invoke each registered objects
 * start()/stop() methods.
 */
public class LifeCycleAwareManager implements LifeCycleAware {
    /**
     * Insertion order is kept, which start() follows and stop() walks in reverse.
     */
    private LinkedHashMap awareObjects;
    
    /**
     * creates a new LifeCycleAwareManager implementation
     */
    public LifeCycleAwareManager() {
        awareObjects = new LinkedHashMap();
    }
    
    /**
     * Starts all the registered services
     * The order of registration is being kept.
     */
    synchronized public void start() throws ServiceFault {
        
        log.finer(this + ".start() started");
        // The first failure ends the loop. Objects already started are not stopped here, and the
        // rest are never started.
        Iterator i = awareObjects.keySet().iterator();
        while(i.hasNext()) {
            LifeCycleAware aware = (LifeCycleAware) awareObjects.get(i.next());
            try {
                aware.start();
            } catch(Exception e) {
                log.fine(aware + " throws Exception in starting:"+e+". Stacktrace: " +J2MEUtils.getTrace(e));
                
                // Only the message is passed on. The exception type and its trace appear only in
                // the log.
                ServiceFault fault = new ServiceFault(e.getMessage());
                log.finer(this + ".start() completed abnormally.");
                throw fault;
            }
            log.finer(aware + " started successfully");
        }
        log.finer(this + ".start() completed normally");
    }
    
    /**
     * Stops all the registered services
     * The order of stopping is reversed to the order they have been started.
     */
    synchronized public void stop() throws ServiceFault {
        log.finer(this + ".stop() started");
        StringBuilder message = new StringBuilder("The following exceptions have been thrown: ");
        boolean isThrown = false;
        LifeCycleAware obj;
        //copy the keys to walk them in reverse registration order
        ArrayList keyList = new ArrayList(awareObjects.keySet());
        // Every object gets stop() even after a failure. All failures are joined into one
        // ServiceFault thrown at the end.
        for(int i=keyList.size()-1; i>=0; i--) {
            obj = (LifeCycleAware) awareObjects.get(keyList.get(i));
            try {
                obj.stop();
                log.finer(obj+" stopped successfully.");
            } catch(Exception e)  {
                log.fine(obj+".stop() throws Exception:"+ J2MEUtils.getTrace(e));
                isThrown = true;
                message.append(e.toString()); message.append("; ");
            }
        }
        if (isThrown) {
            ServiceFault fault = new ServiceFault(message.toString());
            log.finer(this + ".stop() completed abnormally: " + fault);
            throw fault;
        }
        log.finer(this + ".stop() completed normally");
    }
    
    /**
     * add a new service to the registered services
     * If multiple services are being added
     * then they will be started/stopped in the same order they were added.
     * @param aware LifeCycleAware object to be added to the management
     */
    synchronized public void addLifeCycleAware(LifeCycleAware aware) {
        // Two distinct objects with the same class and hash code get the same key, so the later
        // one replaces the earlier one.
        String key = aware.getClass().getName() + '@' +Integer.toHexString(aware.hashCode());
        addLifeCycleAware(key, aware);
    }
    
    /**
     * this adds a life cycle aware object to the map under the given name,
     * unless the object is already registered
     * @param name name of the map key
     * @param aware LifeCycleAware object to be added to the management
     */
    synchronized public void addLifeCycleAware(String name, LifeCycleAware aware) {
        // Objects are compared with equals by scanning the values. A new object under an existing
        // name replaces the old one but keeps the old position in the order.
        if(!awareObjects.containsValue(aware)) {
            log.finer(aware + " has been added to the " + this);
            awareObjects.put(name, aware);
        }
    }
   
    /**
     * clears the internal storage of the registered services.
     * It won't call stop() on the services.
     */
    synchronized public void clear() {
        // Registered objects are dropped without being stopped.
        awareObjects.clear();
        log.finer(this+".clear()");
    }
    
    private static final Logger log = Logger.getLogger(LifeCycleAwareManager.class.getName());

}

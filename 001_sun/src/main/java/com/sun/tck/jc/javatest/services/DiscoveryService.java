package com.sun.tck.jc.javatest.services;

import com.sun.tck.j2me.services.LifeCycleAware;
import com.sun.tck.j2me.services.LifeCycleAwareManager;
import com.sun.tck.j2me.services.ServiceFault;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Extension implementation storage.
 *
 * <p> Services has life of the DiscoveryService and can be:
 * <ul>
 *  <li>Registered directly as an instance.
 *  For such services <code>isAutomaticallyCreated</code> return <code>false</code></li>
 *
 * <li>Having factory class which creates one instance on service.
 * The class can be defined by name, by <code>java.lang.Class</code> or by
 * the class <code>ServiceFactory</code>.
 * The service is created automatically when <code>find(name)</code> called.
 * For such services <code>isAutomaticallyCreated</code> return <code>true</code></li>
 * </ul>
 *
 * <p><code>DiscoveryService</code> supports <code>LifeCycleAware</code> interface, that allows
 * initialize, and possible destroy services.
 */
public class DiscoveryService implements LifeCycleAware {

    /**
     * Private; the instance is obtained through getInstance.
     */
    private DiscoveryService() {
    }

    public String getName() {
        return "DiscoveryService";
    }

    //==========================================================================
    /**
     * Extension implementation factory. Code in classes implements this
     * interface knows how to create instance of the the support class.
     */
    public static interface ServiceFactory {

        /**
         * Creates extension using some automatic method.
         */
        public Object create() throws Exception;

        /**
         * If <code>true</code> this serbice can be destroyed.
         */
        public boolean isAutomaticallyCreated();
    }

    /**
     * Container for services, which implements <code>LifeCycleAware</code>
     * interface
     */
    private static class ServiceContainer implements LifeCycleAware {

        /**
         * Guards start and stop so that repeated calls do nothing.
         */
        private boolean isRunning;
        private Object service;
        /**
         * true - if service was created by discovery mechanism, and not by client.
         */
        private boolean isAutomaticallyCreated;

        public ServiceContainer() {
        }

        public ServiceContainer(Object service, boolean isAutomaticallyCreated) {
            this.service = service;
            this.isAutomaticallyCreated = isAutomaticallyCreated;
        }

        public synchronized Object getService() {
            return service;
        }

        public synchronized void start() throws ServiceFault {
            // Services without LifeCycleAware are only marked as running.
            if (!isRunning) {
                if (service instanceof LifeCycleAware) {
                    ((LifeCycleAware) service).start();
                }
                isRunning = true;
            }
        }

        public synchronized void stop() throws ServiceFault {
            if (isRunning) {
                if (service instanceof LifeCycleAware) {
                    ((LifeCycleAware) service).stop();
                }
                isRunning = false;
            }
        }

        public boolean isAutomaticallyCreated() {
            return isAutomaticallyCreated;
        }
    }

    // Public API>

    /**
     * Clears the registry. If <code>removeCreators</code> is <code>true</code>
     * clears everything including factories, otherwise removes only
     * automatically created service instances.
     */
    public synchronized void clear(boolean removeCreators) {
        // Only automatically created instances are dropped, and their manager entry goes back to
        // the NULL placeholder. The factory is kept, so the next find creates a fresh instance.
        // Directly registered services stay.
        if (!removeCreators) {
            synchronized (registry) {
            for (Iterator<String> i = registry.keySet().iterator(); i.hasNext();) {
                String name = i.next();
                ServiceContainer service = registry.get(name);
                if (service.isAutomaticallyCreated()) {
                    // Removing through the iterator avoids ConcurrentModificationException during
                    // the loop.
                    i.remove();
                    manager.addLifeCycleAware(name, LifeCycleAware.NULL);
                }
            }
            }
        } else {
            // Removes factories and directly registered services too; a later find of any name
            // fails until it is registered again.
            synchronized (registry) {
                registry.clear();
            }
            creators.clear();
            manager.clear();
        }
    }

    /**
     * Register class for automatically creation of nameImpl. Instance for this
     * will be created automatically when
     * <code>find(name)</code>
     * will be called.
     */
    public void registerImplementationName(String name, String implClassName) {
        // The manager holds a NULL placeholder under the name until an instance exists.
        manager.addLifeCycleAware(name, LifeCycleAware.NULL);
        // This replaces any earlier factory but not an instance already in the registry, so find
        // keeps returning that instance until it is cleared.
        creators.put(name, new ServiceFromClassFactory(implClassName));
    }

    /**
     * Register class for automatically creation instance having service.
     * Instance for this will be created automatically when
     * <code>find(name)</code>
     * will be called.
     */
    public void registerImplementationClass(String name, Class implClass) {
        // Same placeholder and replacement rules as registerImplementationName.
        manager.addLifeCycleAware(name, LifeCycleAware.NULL);
        creators.put(name, new ServiceFromClassFactory(implClass));
    }

    /**
     * Register some servce instance factory. Instance for this will be created
     * automatically when <code>find(name)</code>
     * will be called.
     */
    public void registerImplementation(String name, ServiceFactory impl) {
        // Same placeholder and replacement rules as registerImplementationName.
        manager.addLifeCycleAware(name, LifeCycleAware.NULL);
        creators.put(name, impl);
    }

    /**
     * Register class having service as state.
     */
    public synchronized void registerService(String name, Object service) {
        // Marked not automatic, so clear(false) and stop() keep it. An existing entry under the
        // same name is replaced.
        registerServiceInt(name, new ServiceContainer(service, false));
    }

    /**
     * Lazily created; the class-level lock ensures only one instance.
     */
    public static synchronized DiscoveryService getInstance() {
        if (instance == null) {
            instance = new DiscoveryService();
        }
        return instance;
    }

    /**
     * Finds instance of the service with given name.
     * <br>If there no such create it automatically.
     *
     * @exception IllegalArgumentException if service can't find or create.
     */
    public synchronized Object find(String name) throws IllegalArgumentException {
        // Existing instances are returned without touching the factories.
        Object retVal = lookupService(name);
        if (retVal == null) try {
            retVal = discoveryOrInitService(name);
        } catch (Exception e) {
            // Every failure is wrapped with its cause: unknown name, circular dependency, factory
            // error or start failure.
            throw new IllegalArgumentException("Can not create or init service: " + name, e);
        }

        return retVal;
    }

    // Variables.-------------------------------------------------------------->
    private boolean isRunning = false;
    private LifeCycleAwareManager manager = new LifeCycleAwareManager();
    /**
     * Here stored configured instance factory.
     */
    private Map<String, ServiceFactory> creators =
            Collections.synchronizedMap(new HashMap<String, ServiceFactory>());
    /**
     * Here stored vailable instances of the services. Instances can be defaults
     * instances, or instances which already started.
     */
    private final Map<String, ServiceContainer> registry =
            new HashMap<String, ServiceContainer>();
    private static DiscoveryService instance;

    // Internal.--------------------------------------------------------------->
    private ArrayList<String> inProcess = new ArrayList<String>();

    /**
     * Finds some service in registry.
     */
    private Object lookupService(String name) {
        ServiceContainer service;
        // stop() locks registry rather than this object, so registry access always takes the
        // registry lock.
        synchronized (registry) {
            service = registry.get(name);
        }
        return service == null ? null : service.getService();
    }

    /**
     * Tryes discovery id. First tryes to look up the name on name, then search
     * creator and crate extension using it. The last case instance is
     * registered and, if the discovery service is running, started.
     *
     */
    private synchronized Object discoveryOrInitService(String name) throws Exception {
        // inProcess is the stack of names being created on this thread. Example: A's factory calls
        // find("B"), B's calls find("A"), giving "Circular dependencies:[A, B]" instead of endless
        // recursion.
        if (inProcess.contains(name)) {
            throw new IllegalArgumentException("Circular dependencies:" + inProcess);
        }
        inProcess.add(name);
        try {
            // Checked again because a nested find may already have created it.
            Object retVal = lookupService(name);
            if (retVal != null) {
                return retVal;
            }
            ServiceFactory factory = creators.get(name);
            if (factory == null) {
                throw new IllegalArgumentException("Can not find service:" + name);
            }
            // Create and add creator.
            retVal = factory.create();
            // Marked automatic, so stop() and clear(false) drop it and a later find recreates it.
            registerServiceInt(name, new ServiceContainer(retVal, true));
            return retVal;
        } finally {
            // Pops the last element, the name pushed above, since nested calls pop their own
            // first. This runs on success and on failure.
            inProcess.remove(inProcess.size() - 1);
        }


    }

    /**
     * Register instance having as state.
     */
    private void registerServiceInt(String name, ServiceContainer service) {
        // While running, a new service is started before it is registered. If start fails, it is
        // never added.
        if (isRunning) {
            try {
                log.fine("LIFECYCLE-AWARE:DiscoveryService:START:start:name=" + name +
                        " service=" + service + " at " + new Date());
                service.start();
                log.fine("LIFECYCLE-AWARE:DiscoveryService:START:end  :name=" + name +
                        " service=" + service + " at " + new Date());

            } catch (ServiceFault ex) {
                throw new IllegalArgumentException("Can not start the service.", ex);
            }
        }
        synchronized (registry) {
            registry.put(name, service);
        }
        // The manager's entry under this name now points to the container.
        manager.addLifeCycleAware(name, service);
        service.getService();
    }

    /**
     * Starts all services.
     */
    public void start() throws ServiceFault {
        // isRunning is set only after every service started. Services registered later start at
        // registration.
        manager.start();
        isRunning = true;
    }

    /**
     * Stops all services.
     */
    public void stop() throws ServiceFault {
        // The manager stops services first; then automatic instances leave the registry while
        // directly registered ones remain.
        manager.stop();
        synchronized (registry) {
            for (Iterator<String> i = registry.keySet().iterator(); i.hasNext();) {
                String name = i.next();
                ServiceContainer service = registry.get(name);
                log.fine("LIFECYCLE-AWARE:DiscoveryService:STOP:start:name=" + name +
                        " service=" + service + " at " + new Date());
                if (service.isAutomaticallyCreated) {
                    i.remove();
                    service.getService();
                }
                log.fine("LIFECYCLE-AWARE:DiscoveryService:STOP:end  :name=" + name +
                        " service=" + service + " at " + new Date());
            }
        }
        isRunning = false;
    }

    // Internal classes.------------------------------------------------------->
    private static class ServiceFromClassFactory implements ServiceFactory {

        private String name;
        private Class cl;

        public ServiceFromClassFactory(String name) {
            this.name = name;
        }

        public ServiceFromClassFactory(Class cl) {
            this.cl = cl;
        }

        public Object create() throws Exception {
            if (cl == null) {
                // The class is resolved on the first create and cached. newInstance needs an
                // accessible no-arg constructor.
                cl = Class.forName(name);
            }
            return cl.newInstance();
        }

        public boolean isAutomaticallyCreated() {
            return true;
        }
    }
    private static Logger log = Logger.getLogger(DiscoveryService.class.getName());

    @Override
    public String toString() {
        return "Java Card TCK Services";
    }
}

package com.sun.tck.j2me.services;

/**
 * Interface implemented by each object that should be able to start/stop itself.
 */
public interface LifeCycleAware {
    /**
     * Starts along with the container
     * @throws ServiceFault exception thrown if something wrong in the starting
     */
    void start() throws ServiceFault;
    /**
     * Stops along with the container
     * @throws ServiceFault exception thrown if the stoping is aborted.
     */
    void stop() throws ServiceFault;

    //nothing to do
    final public static LifeCycleAware NULL = new LifeCycleAware() {
            // A no-op instance, for places that need a LifeCycleAware when nothing has to start or
            // stop.
            public void start() throws ServiceFault {}
            public void stop()  throws ServiceFault {}
        }; 

}

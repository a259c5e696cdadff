/*
 * Routes method interception callbacks to the action chains of the triggers registered for the
 * intercepted method. The two createTrigger overloads add to a staging map keyed by method
 * identifier. Each one appends its chain to that method's array. finishTriggerCreation then
 * publishes the staging map as the map that the enter, exit and exception-exit callbacks read.
 * Until that swap, newly created triggers receive no callbacks. reset discards both the published
 * map and the staging map.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.probe.custom.CustomProbe;
import com.zendeno.agent.probe.interceptor.AbstractProbeInterceptor;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.XmlUtil;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

public class TriggerInterceptor extends AbstractProbeInterceptor {

    /**
     * Created eagerly when the class loads; the private constructor leaves this as the only
     * instance.
     */
    private static TriggerInterceptor instance = new TriggerInterceptor();

    public static TriggerInterceptor getInstance() {
        return instance;
    }

    /**
     * Read by the callbacks without locking. The shown code never puts into this map, only
     * replaces the reference, so a reader always sees a map that was fully built before it was
     * published.
     */
    private volatile HashMap<MethodIdentifier, InterceptionActionChain[]> methodToActionChains = new HashMap<MethodIdentifier, InterceptionActionChain[]>();
    /**
     * Staging map written by createTrigger; it is not volatile because it only becomes visible to
     * the callbacks through the volatile field above.
     */
    private HashMap<MethodIdentifier, InterceptionActionChain[]> newMethodToActionChains = new HashMap<MethodIdentifier, InterceptionActionChain[]>();

    /*
     * Per-thread identifier that is reused for the map lookups in the
     * interception callbacks.
     */
    private ThreadLocal<MethodIdentifier> lookupMethodIdentifier = new ThreadLocal<MethodIdentifier>() {

        @Override
        protected MethodIdentifier initialValue() {
            return new MethodIdentifier();
        }

    };

    private TriggerInterceptor() {
    }

    /**
     * After this, every callback finds no chains until a later finishTriggerCreation publishes a
     * new map; any staged but unpublished triggers are dropped.
     */
    public void reset() {
        methodToActionChains = new HashMap();
        newMethodToActionChains = new HashMap();
    }

    /**
     * No fixed interception methods; intercepted methods are matched through
     * the method identifier map.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    @Override
    public void interceptionEnter(InterceptorContext threadContext, Object thisObject, Class clazz, String className,
                                  String methodName, String methodSignature, Object[] parameters) {
        // init overwrites this thread's identifier in place, so the lookup depends on
        // MethodIdentifier equality between this reused object and the keys built in
        // createTrigger.
        MethodIdentifier methodIdentifier = lookupMethodIdentifier.get();
        methodIdentifier.init(className, methodName, methodSignature);
        // A null result means no trigger targets this method; otherwise chains run in the order
        // their triggers were created.
        InterceptionActionChain[] interceptionActionChains = methodToActionChains.get(methodIdentifier);
        if (interceptionActionChains != null) {
            for (InterceptionActionChain interceptionActionChain : interceptionActionChains) {
                interceptionActionChain.interceptionEnter(threadContext, thisObject, clazz, className, methodName,
                    methodSignature, parameters);
            }
        }
    }

    @Override
    public void interceptionExit(InterceptorContext threadContext, Class clazz, String className, String methodName,
                                 String methodSignature, Object returnObject) {
        MethodIdentifier methodIdentifier = lookupMethodIdentifier.get();
        methodIdentifier.init(className, methodName, methodSignature);
        InterceptionActionChain[] interceptionActionChains = methodToActionChains.get(methodIdentifier);
        if (interceptionActionChains != null) {
            for (InterceptionActionChain interceptionActionChain : interceptionActionChains) {
                interceptionActionChain.interceptionExit(threadContext, clazz, className, methodName, methodSignature,
                    returnObject);
            }
        }
    }

    @Override
    public void interceptionExceptionExit(InterceptorContext threadContext, Class clazz, String className,
                                          String methodName, String methodSignature, Throwable throwable) {
        MethodIdentifier methodIdentifier = lookupMethodIdentifier.get();
        methodIdentifier.init(className, methodName, methodSignature);
        InterceptionActionChain[] interceptionActionChains = methodToActionChains.get(methodIdentifier);
        if (interceptionActionChains != null) {
            for (InterceptionActionChain interceptionActionChain : interceptionActionChains) {
                interceptionActionChain.interceptionExceptionExit(threadContext, clazz, className, methodName,
                    methodSignature, throwable);
            }
        }
    }

    /**
     * Registers the new trigger's single action chain under every method listed in the event's
     * "methods" element. If the same method appears in several events, each adds its chain to that
     * method's array.
     */
    public RuntimeTrigger createTrigger(XMLElement event) throws IOException {
        MethodTrigger methodTrigger = new MethodTrigger(event);
        Vector children = XmlUtil.getChildElement(event, "methods").getChildren();
        for (int i = 0; i < children.size(); i++) {
            XMLElement methodElement = (XMLElement) children.get(i);
            MethodIdentifier methodIdentifier = new MethodIdentifier(methodElement);
            InterceptionActionChain[] interceptionActionChains = newMethodToActionChains.get(methodIdentifier);
            if (interceptionActionChains == null) {
                interceptionActionChains = new InterceptionActionChain[1];
                interceptionActionChains[0] = methodTrigger.getActionChain();
            }
            else {
                // A new array is built rather than growing the stored one, so an array already put
                // in the map is never mutated. For example, [c1] for a method becomes a fresh [c1,
                // c2] when a second trigger lists it.
                InterceptionActionChain[] oldChains = interceptionActionChains;
                interceptionActionChains = new InterceptionActionChain[oldChains.length + 1];
                System.arraycopy(oldChains, 0, interceptionActionChains, 0, oldChains.length);
                interceptionActionChains[oldChains.length] = methodTrigger.getActionChain();
            }
            newMethodToActionChains.put(methodIdentifier, interceptionActionChains);
        }
        return methodTrigger;
    }

    /**
     * One chain, built from the probe and the recordOnly flag, is shared by every identifier in
     * the collection. The returned trigger wraps that same chain.
     */
    public RuntimeTrigger createTrigger(Collection<MethodIdentifier> methodIdentifiers, boolean recordOnly,
                                        CustomProbe probe) throws IOException {
        InterceptionActionChain actionChain = new InterceptionActionChain(probe, recordOnly);
        for (MethodIdentifier methodIdentifier : methodIdentifiers) {
            InterceptionActionChain[] interceptionActionChains = newMethodToActionChains.get(methodIdentifier);
            if (interceptionActionChains == null) {
                interceptionActionChains = new InterceptionActionChain[1];
                interceptionActionChains[0] = actionChain;
            }
            else {
                InterceptionActionChain[] oldChains = interceptionActionChains;
                interceptionActionChains = new InterceptionActionChain[oldChains.length + 1];
                System.arraycopy(oldChains, 0, interceptionActionChains, 0, oldChains.length);
                interceptionActionChains[oldChains.length] = actionChain;
            }
            newMethodToActionChains.put(methodIdentifier, interceptionActionChains);
        }
        return new MethodTrigger(actionChain);
    }

    /**
     * Call this method only after all triggers have been created. It swaps in
     * the newly built method map and is not thread-safe.
     */
    public void finishTriggerCreation() {
        // Publishes everything staged since the last swap and starts an empty staging map. If no
        // trigger was created in between, the published map becomes empty.
        methodToActionChains = newMethodToActionChains;
        newMethodToActionChains = new HashMap();
    }

}

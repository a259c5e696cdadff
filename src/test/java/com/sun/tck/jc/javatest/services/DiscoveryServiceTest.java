/*
 * Checks the shared DiscoveryService singleton. A registered factory runs only on the first find
 * of its name, and later finds return the same object. A class registration yields an instance of
 * that class, and an unknown name is refused. Two factories that find each other are refused as a
 * cycle. Every test registers into the one instance, so the clear after each test keeps
 * registrations from reaching the next one.
 */
package com.sun.tck.jc.javatest.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DiscoveryServiceTest {

    private final DiscoveryService ds = DiscoveryService.getInstance();

    @AfterEach
    void clear() {
        // The true argument is used between tests; within a test, clear(false) shows a lighter
        // reset that keeps factories registered.
        ds.clear(true);
    }

    @Test
    void aServiceIsCreatedOnItsFirstFindOnly() {
        AtomicInteger created = new AtomicInteger();
        ds.registerImplementation("counter", new DiscoveryService.ServiceFactory() {
            public Object create() {
                created.incrementAndGet();
                return new Object();
            }

            public boolean isAutomaticallyCreated() {
                return true;
            }
        });
        ds.registerImplementationClass("logging-service", LoggingService.class);
        assertTrue(ds.find("logging-service") instanceof LoggingService);
        // Finding the class-registered service must not run the counter's factory, even though
        // that factory is marked automatically created.
        assertEquals(0, created.get());
        Object first = ds.find("counter");
        assertSame(first, ds.find("counter"));
        // Two finds but one creation, so the second find returned the cached object.
        assertEquals(1, created.get());
        ds.clear(false);
        ds.find("counter");
        // The count goes from 1 to 2: clear(false) dropped the cached object but kept the factory,
        // so find created it again.
        assertEquals(2, created.get());
        assertThrows(IllegalArgumentException.class, () -> ds.find("unknown"));
    }

    @Test
    void aCycleOfServicesIsRefused() {
        ds.registerImplementation("a", cycleTo("b"));
        ds.registerImplementation("b", cycleTo("a"));
        // Finding "a" runs a's factory, which finds "b", whose factory finds "a" again while "a"
        // is still being created.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> ds.find("a"));
        Throwable cause = e;
        // Each nested find may wrap the error, so the innermost cause carries the cycle message.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        // Only the prefix is checked, so any names after a and b do not matter.
        assertTrue(cause.getMessage().startsWith("Circular dependencies:[a, b"), cause.getMessage());
    }

    /**
     * Each factory's create only finds the other name, so two of them form a loop.
     */
    private DiscoveryService.ServiceFactory cycleTo(String other) {
        return new DiscoveryService.ServiceFactory() {
            public Object create() {
                return ds.find(other);
            }

            public boolean isAutomaticallyCreated() {
                return true;
            }
        };
    }
}

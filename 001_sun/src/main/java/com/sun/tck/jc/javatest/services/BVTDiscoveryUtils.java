/*
 * Resolves the card store and the logging service by their fixed names through the shared
 * DiscoveryService singleton and casts the result; on first lookup, find builds the service from
 * its registered factory.
 */
package com.sun.tck.jc.javatest.services;

import com.sun.tck.bvtool.terminal.CardStore;

/**
 * Contains methods for acccessing service objects.
 */
public class BVTDiscoveryUtils {

    public static final String CARD_STORE_SERVICE = "card-store";
    public static final String LOGGING_SERVICE = "logging-service";

    public static LoggingService getLogger() {
        return (LoggingService) DiscoveryService.getInstance().find(LOGGING_SERVICE);
    }

    public static CardStore getCardStore() {
        return (CardStore) DiscoveryService.getInstance().find(CARD_STORE_SERVICE);
    }
}

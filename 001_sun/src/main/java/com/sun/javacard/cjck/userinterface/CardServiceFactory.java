/*
 * Creates a card service by loading the named class and calling its no-argument constructor; the
 * one-argument form loads through this class's own class loader.
 */
package com.sun.javacard.cjck.userinterface;

import com.sun.javacard.cjck.I18n;

/**
 * Creates a card service from the name of its class.
 */
public class CardServiceFactory {

    public static CardService getCardService(String className) throws CardProxyException {
        return getCardService(className, CardServiceFactory.class.getClassLoader());
    }

    public static CardService getCardService(String className, ClassLoader loader)
            throws CardProxyException {
        try {
            return (CardService) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // Every failure becomes a CardProxyException with the cause attached, including a
            // class that is not a CardService, since the cast is inside the try.
            throw new CardProxyException(I18n.getString("cardservice.init.exception", e), e);
        }
    }
}

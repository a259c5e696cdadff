package com.sun.javacard.cjck.userinterface;

/**
 * combined card service and communication service type.
 */

public interface CJCKCardService extends CardService, CommunicationService {

    /**
     * Constant fields of an interface are inlined into the classes that use them, so a change
     * needs those classes recompiled.
     */
    public final static String RELEASE_VERSION="2.2.1";//$NON-NLS-1$

    public final static String BUILD_VERSION="Version:1.20";//$NON-NLS-1$

    public final static String BUILD_DATE="Date:11/21/05";//$NON-NLS-1$

    /** major version of the converter API */
    public final static int MAJOR_VERSION = 2;

    /** minor version of the converter API */
    public final static int MINOR_VERSION = 2;

}

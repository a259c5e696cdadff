/*
 * Lifts Java access checks from a field, method or constructor.
 */
package com.zendeno.agent.util;

import java.lang.reflect.AccessibleObject;

public class ReflectionHelper
{
    public static void makeAccessible(AccessibleObject object)
    {
        object.setAccessible(true);
    }
}

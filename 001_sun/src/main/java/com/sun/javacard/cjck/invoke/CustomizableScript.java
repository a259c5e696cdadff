/*
 * Marks a script that receives the card proxy arguments before it runs.
 */
package com.sun.javacard.cjck.invoke;

public interface CustomizableScript extends JavaCardScript
{
    public void setCardProxyArguments(CardProxyArguments cardProxyArguments);
}

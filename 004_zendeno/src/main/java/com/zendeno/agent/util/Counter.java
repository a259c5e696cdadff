package com.zendeno.agent.util;

/**
 * A mutable int that anonymous classes can change.
 */
public class Counter
{
    public int count;

    public int value;
}

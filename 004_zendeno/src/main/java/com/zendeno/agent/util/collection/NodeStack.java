package com.zendeno.agent.util.collection;

import java.util.ArrayList;

/**
 * A stack over a list: index 0 is the bottom, and iteration runs from the bottom to the top.
 */
public class NodeStack<T> extends ArrayList<T>
{
    public void push(T element)
    {
        add(element);
    }

    public T pop()
    {
        return remove(size() - 1);
    }

    public T peek()
    {
        return get(size() - 1);
    }
}

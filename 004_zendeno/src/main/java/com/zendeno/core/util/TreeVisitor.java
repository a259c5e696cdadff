package com.zendeno.core.util;

/**
 * Walks a tree: preVisit before a node's children (false skips them), postVisit after them.
 * postVisitShouldRemove returning true removes the node from its parent; isDone ends the walk.
 */
public interface TreeVisitor<T>
{
    default boolean isDone()
    {
        return false;
    }

    default boolean preVisit(T node)
    {
        return true;
    }

    default void postVisit(T node)
    {
    }

    default boolean postVisitShouldRemove(T node)
    {
        return false;
    }
}

package com.zendeno.core.util;

/**
 * A visitor that overrides only the steps it needs.
 */
public abstract class NodeVisitorAdapter<T> implements TreeVisitor<T>
{
}

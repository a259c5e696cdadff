/*
 * Stand-in for the test generator host (not available here): makes a filter from its configuration
 * text; the host loads a factory by class name.
 */
package com.sun.tgxml.tools.filter.processors;

public abstract class FilterFactory {
    public abstract FilterExpression cfgRead(String configuration);
}

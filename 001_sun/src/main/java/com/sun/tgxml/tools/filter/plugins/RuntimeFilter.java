package com.sun.tgxml.tools.filter.plugins;

import com.sun.tgxml.tools.filter.processors.FilterExpression;
import com.sun.tgxml.tools.filter.processors.FilterFactory;
import com.sun.tgxml.tools.filter.processors.NodeTRUE;

/**
 * Filter factory which returns filters for tests to be run
 * in <i>runtime</i> mode.
 */
public class RuntimeFilter extends FilterFactory {

    /**
     * Returns a filter which accepts all tests.
     * @return  {@link NodeTRUE}
     */

    public FilterExpression cfgRead(String configuration)
    {
        // The configuration string is ignored. Every call returns a fresh filter that accepts
        // everything.
        return new NodeTRUE();
    }
}

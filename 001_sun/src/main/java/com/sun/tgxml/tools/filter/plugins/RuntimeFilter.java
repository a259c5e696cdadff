package com.sun.tgxml.tools.filter.plugins;

import com.sun.tgxml.tools.filter.processors.FilterExpression;
import com.sun.tgxml.tools.filter.processors.FilterFactory;

/**
 * Filter factory which returns filters for tests to be run
 * in <i>runtime</i> mode.
 */
public class RuntimeFilter extends FilterFactory {

    /**
     * Returns a filter which accepts the tests to be run in runtime mode.
     * @return  {@link RuntimeFilterNode}
     */

    public FilterExpression cfgRead(String configuration)
    {
        // The configuration string is ignored. Every call returns a fresh filter.
        return new RuntimeFilterNode();
    }
}

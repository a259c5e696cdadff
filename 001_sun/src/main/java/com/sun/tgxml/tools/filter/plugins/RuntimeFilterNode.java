package com.sun.tgxml.tools.filter.plugins;

import com.sun.tgxml.tjtf.api.attributes.TestGroupAttributes;
import com.sun.tgxml.tjtf.api.code.SupportClass;
import com.sun.tgxml.tjtf.api.tests.Library;
import com.sun.tgxml.tjtf.api.tests.TestCase;
import com.sun.tgxml.tjtf.api.tests.TestGroup;
import com.sun.tgxml.tools.filter.processors.FilterExpression;
import com.sun.tgxml.tools.filter.processors.NodeTRUE;

import java.util.ArrayList;

/**
 * The class accepts only those TestGroups which has <i>runtime</i> keyword
 * or have no test group attributes at all.
 */
class RuntimeFilterNode extends NodeTRUE {

    /**
     * Accepts those test groups which has "runtime" keyword.
     * @param tg    test group to be checked
     * @return      true if and only if this test group should be accepted
     */
    public boolean accept(TestGroup tg) {
        TestGroupAttributes tgAttrs=tg.getTGAttributes();
        // Groups without attributes are accepted even though they carry no "runtime" keyword.
        if(tgAttrs==null)
            return true;
        ArrayList kwds=tgAttrs.getKeywords();
        Object oj;
        // This returns on the first exact, case-sensitive "runtime" match. Order does not matter.
        for(int j=kwds.size()-1;j>=0;j--) {
            oj=kwds.get(j);
            if("runtime".equals(oj)) {
                return true;
            }
        }
        // An empty keyword list, or one without "runtime", rejects the group.
        return false;
    }

    /**
     * Providing relevant filter
     * @param tCase
     * @return  <code>null</code> which means that no check is needed
     */
    public FilterExpression getRelevant(TestCase tCase) {
        return null;
    }

    /**
     * Implements abstract method.
     * @param lib
     * @return
     */
    public FilterExpression getRelevant(Library lib) {
        return null;
    }

    /**
     * Implements abstract method.
     * @param cls
     * @return
     */
    public FilterExpression getRelevant(SupportClass cls) {
        return null;
    }
}

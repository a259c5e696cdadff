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
 * The class rejects those TestGroups only which have both
 * <i>negative</i> and <i>compiler</i> keywords.
 */
class NegCompilerFilterNode extends NodeTRUE {

    /**
     * Accepts test groups which does not have "negative" and
     * "compiler" keywords simultaneously.
     * @param tg    test group to be checked
     * @return      true if this test group should be accepted
     */
    public boolean accept(TestGroup tg) {
        TestGroupAttributes tgAttrs=tg.getTGAttributes();
        // A group with no attributes has no keywords, so it is accepted.
        if(tgAttrs==null)
            return true;
        ArrayList kwds=tgAttrs.getKeywords();
        boolean negative=false;
        boolean compiler=false;
        Object oj;
        // The flags are only ever set and never cleared, so keyword order and duplicates do not
        // change the result.
        for(int j=kwds.size()-1;j>=0;j--) {
            oj=kwds.get(j);
            // Matching is exact and case-sensitive: "Negative" or "COMPILER" does not count.
            negative|=("negative".equals(oj))?true:false;
            compiler|=("compiler".equals(oj))?true:false;
        }
        // The group is rejected only when both keywords are present. Either keyword alone is
        // accepted.
        return !(negative && compiler);
    }

    /**
     * Providing relevant filter
     * @param tCase
     * @return  <code>null</code> which means no check is needed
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

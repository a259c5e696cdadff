package com.sun.tgxml.tools.filter.plugins;

import com.sun.tgxml.tjtf.api.attributes.Attributes;
import com.sun.tgxml.tjtf.api.attributes.TargetSpec;
import com.sun.tgxml.tjtf.api.code.SupportClass;
import com.sun.tgxml.tjtf.api.tests.Library;
import com.sun.tgxml.tjtf.api.tests.TestCase;
import com.sun.tgxml.tjtf.api.tests.TestGroup;
import com.sun.tgxml.tjtf.api.tests.TestItem;
import com.sun.tgxml.tools.filter.processors.FilterExpression;
import com.sun.tgxml.tools.filter.processors.NodeTRUE;

import java.util.ArrayList;

/**
 * This class filters tests depending on JLS target specification.
 * @see FilterExpression
 */
class TargSpecJLS2 extends NodeTRUE {

    /**
     * Searches for "JLS" among target specifications.
     * It is assumed that there are no duplicates in the intput ArrayList.
     * @param specs ArrayList containing TargetSpec objects
     * @return First found {@link TargetSpec} item which has ID JLS
     *          or <code>null</code> if JLS is not found.
     */
    static TargetSpec findSpec(ArrayList specs) {
        TargetSpec s;
        String id;
        // The scan runs backwards, so when several JLS specs exist the last one in the list is
        // returned.
        for(int j=specs.size()-1;j>=0;j--) {
            s=(TargetSpec)specs.get(j);
            id=s.getID();
            // The ID is compared upper-cased, so "jls" and "Jls" both match.
            if(id!=null && "JLS".equals(id.toUpperCase())) {
                return s;
            }
        }
        return null;
    }

    /**
     * Check if JLS specification matches to this build.
     * @param s    specification of the JLS
     * @return     true if and only if the spec is JLS 2.0
     */
    static boolean acceptableVersion(TargetSpec s) {
        int major=s.getMajor();
        int minor=s.getMinor();
        // Only exactly 2.0 passes. Modifiers on the spec are not consulted, so 1.2 or 2.1 is
        // rejected whatever its range.
        return (major==2 && minor==0)?true:false;
    }

    /**
     * Checks is the given test describes JLS spec relevant to the
     * currently tested build.
     * @param ti    test to be checked
     * @return      <code>true</code> if and only if this version JLS
     *                  is suitable for the build under test
     */
    static boolean acceptItem(TestItem ti) {
        Attributes attrs=ti.getAttributes();
        // Missing attributes or a missing JLS spec put no constraint on the item, so it is
        // accepted.
        if(attrs==null) {
            return true;
        }
        TargetSpec s=findSpec(attrs.getTargetSpecs());
        if(s==null) {
            return true;
        }
        // The outcome depends only on the spec's version, not on any build property.
        return acceptableVersion(s);
    }

    /**
     * Check are the test group relevant;
     * see {@link #acceptItem(TestItem)} for detailed description.
     * @param tg    test group to be checked
     * @return      true if and only if these JLS wheels are fit for the test group
     */
    public boolean accept(TestGroup tg) {
        return acceptItem(tg);
    }

    /**
     * Check test case relevance;
     * see {@link #acceptItem(TestItem)} for detailed description.
     * @param tc    test case to be checked
     * @param tg    parental test group
     * @return      true if these JLS wheels are fit for the test case
     */
    public boolean accept(TestCase tc, TestGroup tg) {
        // Only the test case's own specs are checked. The parental group is not consulted.
        return acceptItem(tc);
    }

    /**
     * Implements abstract method.
     * @param sClass
     * @return
     */
    public FilterExpression getRelevant(SupportClass sClass) {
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
}

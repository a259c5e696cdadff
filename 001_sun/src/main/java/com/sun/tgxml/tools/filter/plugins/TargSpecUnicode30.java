package com.sun.tgxml.tools.filter.plugins;

import com.sun.tgxml.tjtf.api.attributes.Attributes;
import com.sun.tgxml.tjtf.api.attributes.TargetSpec;
import com.sun.tgxml.tjtf.api.code.CodeSet;
import com.sun.tgxml.tjtf.api.code.SupportClass;
import com.sun.tgxml.tjtf.api.tests.Library;
import com.sun.tgxml.tjtf.api.tests.TestCase;
import com.sun.tgxml.tjtf.api.tests.TestGroup;
import com.sun.tgxml.tjtf.api.tests.TestItem;
import com.sun.tgxml.tools.filter.processors.FilterExpression;
import com.sun.tgxml.tools.filter.processors.NodeTRUE;

import java.util.ArrayList;

/**
 * This class filters tests depending on Unicode target specification.
 */
class TargSpecUnicode30 extends NodeTRUE {

    /**
     * Searches for "Unicode" among target specifications.
     * It's assumed that there are no duplicates in the intput ArrayList.
     * @param specs ArrayList containing TargetSpec objects
     * @return First found {@link TargetSpec} item which has ID Unicode
     *          or <code>null</code> if Unicode is not found.
     */
    static TargetSpec findSpec(ArrayList specs) {
        TargetSpec s;
        String id;
        // The scan runs backwards, so when several Unicode specs exist the last one in the list is
        // returned.
        for(int j=specs.size()-1;j>=0;j--) {
            s=(TargetSpec)specs.get(j);
            id=s.getID();
            // The ID is compared upper-cased, so "unicode", "Unicode" and "UNICODE" all match.
            if(id!=null && "UNICODE".equals(id.toUpperCase())) {
                return s;
            }
        }
        return null;
    }

    /**
     * Check if Unicode specification matches to this build.
     * @param s    specification of the Unicode
     * @return     true the build should be tested against the given Unicode spec
     */
    static boolean acceptableVersion(TargetSpec s) {
        int major=s.getMajor();
        int minor=s.getMinor();
        // Only exactly 3.0 passes. Modifiers are ignored, so 3.1 or 2.1 is rejected even if its
        // range would cover 3.0.
        return (major==3 && minor==0)?true:false;
    }

    /**
     * Checks is the given test describes Unicode spec relevant to the
     * currently tested build.
     * @param ti    test to be checked
     * @return      <code>true</code> if and only if this version of JDK Unicode
     *                  is suitable for the build under test
     */
    static boolean acceptItem(TestItem ti) {
        Attributes attrs=ti.getAttributes();
        // Missing attributes or a missing Unicode spec put no constraint on the item, so it is
        // accepted.
        if(attrs==null) {
            return true;
        }
        TargetSpec s=findSpec(attrs.getTargetSpecs());
        if(s==null) {
            return true;
        }
        return acceptableVersion(s);
    }

    /**
     * Checks is the given test group describes Unicode spec relevant to the
     * currently tested build.
     * @param tg    test group to be checked
     * @return      <code>true</code> if this test group Unicode spec is suitable
     * and {@link #acceptItem(TestItem)} return <code>true</code>.
     */
    public boolean accept(TestGroup tg) {
        return acceptItem(tg);
    }

    /**
     * Checks is the given library describes Unicode spec relevant to the
     * currently tested build.
     * @param lib   {@link Library} to be checked
     * @return      <code>true</code> if this library Unicode spec is suitable
     * and {@link #acceptItem(TestItem)} return <code>true</code>.
     */
    public boolean accept(Library lib) {
        // A library is passed as a TestItem, so it is judged by its own Unicode spec, the same way
        // a test is.
        return acceptItem(lib);
    }

    /**
     * Checks is the given test case describes Unicode spec relevant to the
     * currently tested build.
     * @param tc    test case to be checked
     * @param tg    parental test group
     * @return      <code>true</code> if this testcase Unicode spec is suitable
     * and {@link #acceptItem(TestItem)} return <code>true</code>.
     */
    public boolean accept(TestCase tc, TestGroup tg) {
        // Only the test case's own specs are checked. The parental group is not consulted.
        return acceptItem(tc);
    }

    /**
     * Filter test support class
     * @return <code>false</code>, support classes are always rejected
     */
    public boolean accept(SupportClass cls, CodeSet cs) {
        // Every support class is rejected whatever its specs, unlike libraries and tests, which
        // are checked by acceptItem.
        return false;
    }

    /**
     * Implements abstract method.
     * @param sClass
     * @return
     */
    public FilterExpression getRelevant(SupportClass sClass) {
        return null;
    }
}

package com.sun.tgxml.tools.filter.plugins;

import com.sun.tgxml.tjtf.api.code.SupportClass;
import com.sun.tgxml.tjtf.api.tests.Library;
import com.sun.tgxml.tjtf.api.tests.TestCase;
import com.sun.tgxml.tjtf.api.tests.TestGroup;
import com.sun.tgxml.tjtf.api.tests.TestItem;
import com.sun.tgxml.tools.filter.processors.FilterExpression;
import com.sun.tgxml.tools.filter.processors.NodeTRUE;
import com.sun.tgxml.util.IR;

/**
 * This class provides a filter <code>accept</code> method which
 * exclude all tests which contains test_bug as exclude reason.
 */
class ExcludedTestBugFilterNode extends NodeTRUE {

    /**
     * Test if the given test item has test_bug as exclude reason
     * @param ti    test item to be checked
     * @return      <code>true</code> if this item is not excluded with test_bug
     */
    public static boolean notExcludedWithTestBug(TestItem ti) {
        // Only the "Excluded" attribute is consulted. When it is missing (null) the item is kept.
        String exLine=(String)IR.getAttrElem("Excluded",ti);
        if(exLine!=null) {
            // This is a substring match, so an exclude line that contains "test_bug" anywhere
            // among other words rejects the item.
            return (exLine.indexOf("test_bug")<0)?true:false;
        } // end of if (exLine!=null
        return true;
    }

    /**
     * Implements abstract method.
     * @param tg
     * @return
     */
    public boolean accept(TestGroup tg) {
        // A group is judged by its own exclude line only.
        return notExcludedWithTestBug(tg);
    }

    /**
     * Implements abstract method.
     * @param tc
     * @param tg
     * @return
     */
    public boolean accept(TestCase tc, TestGroup tg) {
        // Only the test case's own exclude line is checked. The enclosing group is not consulted
        // here.
        return notExcludedWithTestBug(tc);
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

package com.sun.tgxml.tools.filter.plugins;

import com.sun.tgxml.tjtf.api.attributes.Attributes;
import com.sun.tgxml.tjtf.api.attributes.TargetSpec;
import com.sun.tgxml.tjtf.api.tests.TestCase;
import com.sun.tgxml.tjtf.api.tests.TestGroup;
import com.sun.tgxml.tjtf.api.tests.TestItem;
import com.sun.tgxml.tjtf.tools.BuildProperties;
import com.sun.tgxml.tools.filter.processors.NodeTRUE;

import java.util.ArrayList;

/**
 * This class filters tests depending on JDK target specification.
 * @see com.sun.tgxml.tjtf.api.attributes.Attributes
 * @see FilterExpression
 */
class TargSpecJDK extends NodeTRUE {

    /**
     * Searches for "JDK" among target specifications.
     * It's assumed that there are no duplicates in the intput ArrayList.
     * @param specs ArrayList containing TargetSpec objects
     * @return ArrayList of all {@link TargetSpec} objects which have ID JDK,
     *          empty if JDK is not found.
     */
    static ArrayList findSpec(ArrayList specs) {
        // Every JDK spec is collected, not just the first, because acceptItem combines several of
        // them.
        ArrayList toReturn = new ArrayList();
        TargetSpec s;
        String id;
        // The list is walked backwards, so the result holds the matches in reverse input order. It
        // is a fresh list, so acceptItem's removals leave the item's attributes untouched.
        for(int j=specs.size()-1;j>=0;j--) {
            s=(TargetSpec)specs.get(j);
            id=s.getID();
            // The ID match ignores case, so "jdk" and "Jdk" both count.
            if(id!=null && "JDK".equals(id.toUpperCase())) {
                toReturn.add(s);
            }
        }
        return toReturn;
    }

    /**
     * Compares two versions.
     * @return -1, 0 or 1 as versio0n 1 is respectively less then, equal to,
     * or greater than version 2.
     */
    static int compareVersion(TargetSpec ts1, TargetSpec ts2) {
        // The result orders by major version, then by minor. For example, 1.3 against 1.4 gives -1
        // and 2.0 against 1.9 gives 1.
        if(ts1.getMajor()<ts2.getMajor()) {
            return -1;
        }
        if(ts1.getMajor()>ts2.getMajor()) {
            return 1;
        }
        if(ts1.getMinor()<ts2.getMinor()) {
            return -1;
        }
        if(ts1.getMajor()>ts2.getMajor()) {
            return 1;
        }
        if(ts1.getMinor()<ts2.getMinor()) {
            return -1;
        }
        if(ts1.getMinor()>ts2.getMinor()) {
            return 1;
        }
        return 0;
    }

    /**
     * Checks is the given test describes the JDK spec relevant to the
     * built being tested.
     * @param ti    test to be checked
     * @return      <code>true</code> if and only if this version
     *                  of JDK wheels are suitable for the build under test
     */
    static boolean acceptItem(TestItem ti) {
        Attributes attrs=ti.getAttributes();
        if(attrs==null) {
            return true;
        }
        // findSpec calls size() on this list, so a null list would throw NullPointerException.
        ArrayList s=findSpec(attrs.getTargetSpecs());
        // With no JDK spec there is no JDK constraint, and the item is kept.
        if(s.isEmpty()) {
            return true;
        }
        String currentVersion=BuildProperties.
                                        getString("spec.jdk.version");
        if(currentVersion==null) // the property is not set
            return true; //accept any test item
        // The version must be "major.minor", e.g. "1.4" gives major 1 and minor 4. With no dot,
        // point is -1 and substring throws. "1.4.2" fails parseInt on "4.2". Both cases surface as
        // RuntimeException.
        int point=currentVersion.indexOf('.');
        int currentMajor=0; // major number of the JDK specification
        int currentMinor=0; // minor number of the JDK specification
        try {
            currentMajor=Integer.parseInt(currentVersion.substring(0,point));
            currentMinor=Integer.parseInt(currentVersion.substring(point+1));
        } catch(NumberFormatException nfe) {
            nfe.printStackTrace(System.err);
            throw new RuntimeException(
              "Incorrect version number in the property file: "+currentVersion);
        } catch(IndexOutOfBoundsException ibe) {
            ibe.printStackTrace();
            throw new RuntimeException(
              "Incorrect version number in the property file: "+currentVersion);
        }
        TargetSpec spec, ts, leftsp, rightsp;
        int indexRight;
            /* a single spec decides on its own */
        if(s.size()==1) {
            return ((TargetSpec)s.get(0)).inSpec(currentMajor,currentMinor);
        }
        int j, compare, i;
            // In the first pass, an exact version match accepts at once. A spec without a modifier
            // is dropped. A spec with a modifier is insertion-sorted into positions 0..i by
            // version.
            for(i=0;i<s.size();i++) {
            spec = (TargetSpec) s.get(i);
            if (spec.getMajor() == currentMajor && spec.getMinor() == currentMinor) {
               /* exact version match */
                return true;
            }
            if (spec.isUpperModifierSet() || spec.isLowerModifierSet()) {
               // try to insert it in the order of the specs in range
                for (j = 0; j < i; j++) {
                    ts = (TargetSpec)s.get(j);
                    // ts is the current spec, spec is checked one
                    compare = compareVersion(ts, spec);
                    if (compare == -1) { // spec is "bigger" than ts
                        continue; // check vs other specs
                    }
                    if (compare == 1) { // spec is "less" ts
                        // Moving spec from i to an earlier j keeps positions 0..i ordered, and the
                        // outer loop resumes at i+1.
                        s.remove(i); // remove spec from its old position
                        s.add(j, spec);
                        // spec is inserted before ts;
                        // return to the outer loop
                        break;
                    } // previous spec and spec is equal to each other
                    // Equal versions with the same modifier direction: the later one is dropped,
                    // and i steps back so the next spec is not skipped.
                    if ((spec.isUpperModifierSet() && ts.isUpperModifierSet()) ||
                        (spec.isLowerModifierSet() && ts.isLowerModifierSet())) {
                        s.remove(i--);
                        break;
                   }
                   // there is intersection or touching
                   s.remove(i--);
                   // remove spec
                   s.remove(j);
                   // remove element to be compared with
                   i--;
                   // decrement index to return to the previous sspecication
                   if (s.isEmpty()) {
                       // Equal versions with opposite modifiers are both removed. If nothing
                       // remains, the item is rejected.
                       return false;
                   }
                  break;
                }
                // end of for (j = 0; j < i; j++)
            } else {
              // A spec without a modifier that missed the exact match is discarded. The i-- keeps
              // the next element from being skipped.
              s.remove(i--);
            }
        }
        // Reaching an empty list here means every spec lacked a modifier and none matched exactly.
        // Such items are accepted.
        if (s.isEmpty()) {
            return true;
        }
        indexRight=0;
        // indexRight counts the sorted specs at or below the current version. For example, specs
        // 1.2 and 1.4 with current 1.3 give indexRight 1.
        for(i=0;i<s.size();i++) {
            spec = (TargetSpec) s.get(i);
            if(spec.getMajor()>currentMajor || (spec.getMajor()==currentMajor && spec.getMinor()>currentMinor)) {
                break;
            }
            indexRight++;
        } // find the spec which should be compared with current version
        if(indexRight==0) { // the current version is less then any spec
            // When the current version lies below or above every spec, the nearest spec's own
            // inSpec decides.
            return ((TargetSpec)s.get(indexRight)).inSpec(currentMajor,currentMinor);
        }
        if(indexRight==s.size()) { // the current version is greater than any spec
            return ((TargetSpec)s.get(indexRight-1)).inSpec(currentMajor,currentMinor);
        }
        // current version is greater than some spec and smaller than other one
         leftsp = (TargetSpec) s.get(indexRight - 1);
         rightsp = (TargetSpec)s.get(indexRight);
            // Between two specs, the item is rejected only when the left has the lower modifier
            // and the right has the upper one. For example, with 1.2 (lower) and 1.4 (upper),
            // current 1.3 is rejected.
            if(leftsp.isLowerModifierSet() && rightsp.isUpperModifierSet()) {
            return false;
        }
        return true;
    }

    /**
     * Check are the test group relevant;
     * see {@link #acceptItem(TestItem)} for detailed description.
     * @param tg    test group to be checked
     * @return      true if and only if these JDK wheels are fit for the test group
     */
    public boolean accept(TestGroup tg) {
        return acceptItem(tg);
    }

    /**
     * Check test case relevance;
     * see {@link #acceptItem(TestItem)} for detailed description.
     * @param tc    test case to be checked
     * @param tg    parental test group
     * @return      <code>true</code> if these JDK wheels are fit for the test case
     */
    public boolean accept(TestCase tc, TestGroup tg) {
        // Only the test case's own specs are checked. The group argument is ignored.
        return acceptItem(tc);
    }
}

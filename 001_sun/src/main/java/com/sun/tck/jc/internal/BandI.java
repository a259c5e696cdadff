package com.sun.tck.jc.internal;

import com.sun.tgxml.tjtf.api.attributes.TestGroupAttributes;
import com.sun.tgxml.tjtf.api.code.CodeSet;
import com.sun.tgxml.tjtf.api.tests.TestGroup;

import java.io.File;
import java.util.ArrayList;

/**
 * Helpers of the emitters: names of classes and of the sources a test brings along.
 */
class BandI {

    /** The names of the code set's external sources, in the folder dir when one is given. */
    static ArrayList getExternalSourcesNameList(CodeSet codeSet, String dir) {
        ArrayList retVal = new ArrayList();
        if (codeSet != null && codeSet.getExternalSources() != null) {
            for (Object name : codeSet.getExternalSources()) {
                retVal.add(dir == null ? name : new File(dir, (String) name).getPath());
            }
        }
        return retVal;
    }

    /** The group's executeArgs attribute; null when it has none. */
    static String getExcuteArgs(TestGroup tg) {
        TestGroupAttributes attrs = tg.getTGAttributes();
        return (attrs == null) ? null : attrs.getExecuteArgs();
    }

    /** "a.b.C" gives "C". */
    static String getShortClassName(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** "a.b.C" gives "a.b", a name without a package "". */
    static String getPackageName(String name) {
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? "" : name.substring(0, dot);
    }
}

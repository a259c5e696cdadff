/*
 * Builds a test description by adding named fields taken from test group attributes. Most string
 * values are trimmed of surrounding whitespace by getCanonical. The first constructor takes its
 * source list from a code set and then adds an optional resources entry; the second constructor
 * adds the fields.
 */
package com.sun.tck.jc.internal;

import com.sun.tgxml.tjtf.api.attributes.TestGroupAttributes;
import com.sun.tgxml.tjtf.api.code.CodeSet;
import com.sun.tgxml.tjtf.api.exceptions.TestFileException;
import com.sun.tgxml.tools.testgen.api.TestDescriptionIR;

import java.util.ArrayList;

public class CustomTestDescription extends TestDescriptionIR {

    public static final String RESOURCE = "resources";

    public CustomTestDescription(String id, String title, TestGroupAttributes tgAttr,
            CodeSet codeSet, String resources)
            throws TestFileException
                {
        // The source list comes from the code set's external sources, and resources are added only
        // after every other field is set.
        this(id, title, tgAttr,
                BandI.getExternalSourcesNameList(codeSet, null));
        if (resources != null) {
            add(RESOURCE, resources);
        }
    }

    public CustomTestDescription(String id, String title, TestGroupAttributes tgAttr,
            ArrayList sources)
            throws TestFileException {

        String id_name = getCanonical(id);
        String title_name = getCanonical(title);

        // The title joins the trimmed id and title, so an id of "T1 " and a title of " Basic" give
        // "T1 - Basic".
        add("title", id_name + " - " + title_name);
        add("name", id_name);
        add("executeClass", getCanonical(tgAttr.getExecuteClass()));
        add("keywords", tgAttr.getKeywords());
        add("context", getCanonical(tgAttr.getContext()));
        add("executeArgs", getCanonical(tgAttr.getExecuteArgs()));
        add("executeNative", getCanonical(tgAttr.getExecuteNative()));
        add("remote",tgAttr.getRemotes());
        add("rmicClasses", getCanonical(tgAttr.getRMICClasses()));
        add("selectIf", tgAttr.getSelectIfs());
        add("timeout", getCanonical(tgAttr.getTimeout()));
        if (sources != null) {
            add("source", sources);
        }

    }

    /**
     * Trims spaces, tabs, carriage returns and newlines from both ends of the string; null and
     * empty input are returned unchanged.
     */
    public static String getCanonical(String data) {

        if (data == null || data.equals("")) {
            return data;
        }

        int end = data.length();
        int start = 0;

       for (; start < end; start++) {

            if (isNotIgnored(data.charAt(start))) {
                break;
            }
        }

       // Input made only of ignored characters, such as a tab, a space and a newline, gives an
       // empty string.
       if (start >= data.length()) {
           return "";
       }
        
        // A kept character exists at or after start, so end never drops below start. For " ab ",
        // start is 1 and end is 2, which gives "ab".
        for (end=data.length()-1; end > 0; end--) {
            if (isNotIgnored(data.charAt(end))) {
                break;
            }
        }

        return data.substring(start, end+1);
    }

    public static boolean isNotIgnored(char c) {
        return (c != ' ' && c != '\n' && c != '\r' && c != '\t');
    }
}

/*
 * Stand-in for the test harness' interview library (not available here): one question of an
 * interview. Its tag is the interview's tag, a dot and its own name.
 */
package com.sun.interview;

import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;

public abstract class Question {
    protected final Interview interview;
    protected final String tag;

    protected Question(Interview interview, String tag) {
        this.interview = interview;
        this.tag = (interview.getTag() == null) ? tag : interview.getTag() + "." + tag;
    }

    public String getTag() {
        return tag;
    }

    /** The question that follows this answer; null when the answer does not let the path go on. */
    public abstract Question getNext();

    public void clear() {
    }

    public String getStringValue() {
        return null;
    }

    public void setValue(String s) throws Interview.Fault {
        throw new Interview.Fault(tag + " takes no answer");
    }

    /** Writes this question's value into the environment map; most questions write nothing. */
    public void export(Map map) {
    }

    public Object[] getTextArgs() {
        return null;
    }

    /** The text of <tag>.text in the interview's bundle, with the text arguments in place. */
    public String getText() {
        ResourceBundle b = interview.getResourceBundle();
        String key = tag + ".text";
        String text = (b != null && b.containsKey(key)) ? b.getString(key) : key;
        Object[] args = getTextArgs();
        return (args == null) ? text : MessageFormat.format(text, args);
    }
}

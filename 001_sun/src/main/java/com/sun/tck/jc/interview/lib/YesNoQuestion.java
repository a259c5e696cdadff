/*
 * Wraps the harness yes/no question so that answers the validator accepts are recorded in a shared
 * map under the question's tag and passed to listeners. clear() reduces any default to YES or NO.
 * getNext sends an accepted answer to the resolver's next question and a rejected one to the
 * validator's error question.
 */
package com.sun.tck.jc.interview.lib;

import com.sun.interview.Interview;
import com.sun.interview.Question;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class YesNoQuestion extends com.sun.interview.YesNoQuestion implements InterviewEntry {

    // configuration
    private InterviewPathResolver resolver;
    private Validator validator;
    // state
    private Map map;
    private Object defaultValue;

    public YesNoQuestion(Interview i, String tag, Validator validator, Map p) {
        super(i, tag);
        // set up defaults for all instance variables
        setValidator(validator);
        // setResolver maps null to InterviewPathResolver.Null, so resolver is never left null.
        setResolver(null);
        map = (p == null ? new HashMap() : p);
        defaultValue = map.get(this.tag);
        clear();
    }

    // InterviewEntry implementation
    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Exports the inherited value field directly rather than its string form.
     */
    public void export(Map map) {
        if (key != null) {
            map.put(key, value);
        }
    }
    // end of InterviewEntry implementation

    public void setDefaultValue(String s) {
        defaultValue = s;
    }

    /**
     * The map and listeners change only on acceptance; super.setValue applies s regardless.
     */
    public void setValue(String s) {
        if (validator.accept(tag, s, map)) {
            map.put(tag, s);
            for (Iterator e = listeners.iterator(); e.hasNext();) {
                ((ValueSetListener) e.next()).valueSet(s);
            }
        }
        super.setValue(s);
    }

    public void clear() {
        // called by the superclass constructor before this object is set up
        if (map == null) {
            return;
        }

        // A missing default, a non-String default or the string NO gives NO; any other string,
        // such as "maybe", gives YES.
        setValue((defaultValue != null && defaultValue instanceof String
                && !NO.equals(defaultValue) ? YES : NO));
    }

    //-------------------------------------------------------------
    public void setResolver(InterviewPathResolver r) {
        resolver = (r == null ? InterviewPathResolver.Null : r);
    }

    public void setValidator(Validator v) {
        validator = (v == null ? Validator.TrueValidator : v);
    }

    public Question getNext() {
        return (validator.accept(tag, getValue(), map)
                ? (com.sun.interview.Question) resolver.getNext(tag)
                : (com.sun.interview.Question) validator.getErrorQuestion(tag,
                getValue(), map));
    }

    private ArrayList listeners = new ArrayList();

    public void addListener(ValueSetListener l) {
        listeners.add(l);
    }
}

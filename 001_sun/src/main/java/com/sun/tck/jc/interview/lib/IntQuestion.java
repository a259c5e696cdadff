/*
 * Wraps the harness integer question so that values the validator accepts are reported to
 * listeners and then recorded in a shared map under the question's tag. The map gets an Integer
 * for int input or the raw string otherwise. The default comes from that map by tag or from
 * setDefaultValue, and clear() turns it into a value, falling back to the superclass clear when
 * none can be applied. getNext checks the current value again, boxed as an Integer, and picks
 * between the resolver and the validator's error question.
 */
package com.sun.tck.jc.interview.lib;

import com.sun.interview.Interview;
import com.sun.interview.Question;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IntQuestion extends com.sun.interview.IntQuestion implements InterviewEntry {
    // configuration

    private InterviewPathResolver resolver = InterviewPathResolver.Null;
    private Validator validator;
    // state
    private Map map;
    private Object defaultValue;

    public IntQuestion(Interview i, String tag, Validator validator, Map p) {
        super(i, tag);
        // set up defaults for all instance variables
        setValidator(validator);
        map = (p == null ? new HashMap() : p);
        defaultValue = map.get(this.tag);
        clear();

    }

    /**
     * Sets the allowed min..max range. This constructor applies nothing itself, so the default
     * read here takes effect only when clear() is called later.
     */
    public IntQuestion(Interview i, String tag, int min, int max, Validator validator, Map p) {
        super(i, tag, min, max);
        // set up defaults for all instance variables
        setValidator(validator);
        map = (p == null ? new HashMap() : p);
        defaultValue = map.get(this.tag);
    }

    public void setDefaultValue(String s) {
        defaultValue = s;
    }

    public void setValue(int i) {
        Integer refValue = new Integer(i);
        // Listeners are notified before the map is updated, and super.setValue runs even when the
        // validator rejects the value.
        if (validator.accept(tag, refValue, map)) {
            for (Iterator e = listeners.iterator(); e.hasNext();) {
                ((ValueSetListener) e.next()).valueSet(Integer.toString(i));
            }
            map.put(tag, refValue);
        }
        super.setValue(i);
    }

    /**
     * The validator, listeners and map all see s before super.setValue, which is the call that may
     * throw Interview.Fault.
     */
    public void setValue(String s) throws Interview.Fault {
        if (validator.accept(tag, s, map)) {
            for (Iterator e = listeners.iterator(); e.hasNext();) {
                ((ValueSetListener) e.next()).valueSet(s);
            }
            map.put(tag, s);
        }
        super.setValue(s);
    }

    // InterviewEntry implementation
    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public void export(Map map) {
        if (key != null) {
            map.put(key, getStringValue());
        }
    }
    // end of InterviewEntry implementation

    public void clear() {
        // called by the superclass constructor before this object is set up
        if (map == null) {
            return;
        }
        // otherwise, set up a default value
        if (defaultValue == null) {
            super.clear();
        } else if (defaultValue instanceof Integer) {
            setValue(((Integer) defaultValue).intValue());
        } else if (defaultValue instanceof String) {
            // A String default that makes setValue throw Interview.Fault falls back to the
            // superclass clear instead of escaping clear().
            try {
                setValue((String) defaultValue);
            } catch (Interview.Fault ie) {
                super.clear();
            }
        } else {
            super.clear();
        }
    }

    //-------------------------------------------------------------
    public void setResolver(InterviewPathResolver r) {
        resolver = (r == null ? InterviewPathResolver.Null : r);
    }

    public void setValidator(Validator v) {
        validator = (v == null ? Validator.TrueValidator : v);
    }

    public Question getNext() {
        Integer refValue = new Integer(getValue());

        return (validator.accept(tag, refValue, map) ? (com.sun.interview.Question) resolver.getNext(tag) : (com.sun.interview.Question) validator.getErrorQuestion(tag, refValue, map));
    }
    private ArrayList listeners = new ArrayList();

    public void addListener(ValueSetListener l) {
        listeners.add(l);
    }
}

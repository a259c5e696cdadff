/*
 * Wraps the harness file question so each answer the validator accepts is also stored in a shared
 * map under the question's tag and passed to registered listeners. The constructor reads the
 * initial default from that map by tag, and clear() applies it through setValue. getNext checks
 * the current value with the validator and goes either to the resolver's next question or to the
 * validator's error question.
 */
package com.sun.tck.jc.interview.lib;

import com.sun.interview.Interview;
import com.sun.interview.Question;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FileQuestion extends com.sun.interview.FileQuestion implements InterviewEntry {
    // configuration

    private InterviewPathResolver resolver;
    private Validator validator;
    // state
    private Map map;
    private Object defaultValue;

    public FileQuestion(Interview i, String tag, Validator validator, Map p) {
        super(i, tag);

        // set up defaults for all instance variables
        setResolver(null);
        setValidator(validator);
        // The map is shared state. A map from the caller both supplies the default and receives
        // this question's accepted answers, while null gives a private empty map.
        map = (p == null ? new HashMap() : p);
        defaultValue = map.get(this.tag);
        clear();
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

    public void setDefaultValue(String s) {
        defaultValue = s;
    }

    /**
     * super.setValue runs whether or not the validator accepts s. A rejected answer still becomes
     * the current value, but the map is unchanged and no listener fires, and getNext then goes to
     * the error question.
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
    private ArrayList listeners = new ArrayList();

    public void addListener(ValueSetListener l) {
        listeners.add(l);
    }

    public void setValue(File f) {
        if (validator.accept(tag, f, map)) {
            // A null file is stored in the map as a null path and reported to listeners as null.
            String strValue = f == null ? null : f.getPath();
            map.put(tag, strValue);
            for (Iterator e = listeners.iterator(); e.hasNext();) {
                ((ValueSetListener) e.next()).valueSet(strValue);
            }
        }
        super.setValue(f);
    }

    public void clear() {
        // called by the superclass constructor before this object is set up
        if (map == null) {
            return;
        }

        // otherwise, set up a default value
        if (defaultValue == null) {
            setValue((String) null);
        } else if (defaultValue instanceof File) {
            // A File default can only come from the map, since setDefaultValue stores a String; a
            // default of any other type leaves the value untouched.
            setValue((File) defaultValue);
        } else if (defaultValue instanceof String) {
            setValue((String) defaultValue);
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
        return (validator.accept(tag, getValue(), map) ? (com.sun.interview.Question) resolver.getNext(tag) : (com.sun.interview.Question) validator.getErrorQuestion(tag, getValue(), map));
    }
}

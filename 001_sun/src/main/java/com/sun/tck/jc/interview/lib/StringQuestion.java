/*
 * Answers a question with free text, checking each answer with a validator against a map of
 * answers keyed by question tag. Accepted answers are written to that map and passed to every
 * registered listener. getNext asks the resolver for the question after this tag, or asks the
 * validator for an error question when the answer is refused. The constructor loads a default from
 * the map and applies it through clear.
 */
package com.sun.tck.jc.interview.lib;

import com.sun.interview.Interview;
import com.sun.interview.Question;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StringQuestion extends com.sun.interview.StringQuestion
			    implements InterviewEntry {
    private InterviewPathResolver resolver = InterviewPathResolver.Null;
    private Validator validator;
    private Map map;
    private Object defaultValue;
    private String key;

    public StringQuestion(Interview i, 
                          String t, 
                          Validator v, 
                          Map m) {
        super(i, t);
        setValidator(v);
        // A null map is replaced by a new private map; any other map is written to directly, so
        // other holders of it see accepted answers.
        map = (m == null) ? new HashMap() : m;
        defaultValue = map.get(tag);
        clear();
    }

    public StringQuestion(Interview i, 
                          String t,  
                          Validator v,  
                          Map m,
			  String[] suggections) {
        this(i, t, v, m);
	if ( suggections != null ) {
            setSuggestions(suggections);
	}
    }


    public void setDefaultValue(String v) {
        defaultValue = v;
    }

    public void setValue(String v) {
        // The superclass always stores v, but only an accepted value reaches the map and the
        // listeners. A refused value stays as the answer, and getNext then returns the error
        // question.
        if(validator.accept(tag, v, map)) {
            map.put(tag, v);
            for(Iterator e = listeners.iterator();
                e.hasNext();) {
                ValueSetListener l = (ValueSetListener)
                    e.next();
                l.valueSet(v);
            }
        }
        super.setValue(v);
    }

    public void setKey(String k) { // for export
        key = k;
    }

    public void export(Map m) { // for export
        // Writes nothing until setKey has supplied a key.
        if ( key != null ) {
            m.put(key, value);
        }
    }


    public void clear() {
        // Returns early while the map is still unassigned, before the constructor sets it. A
        // default that is not a String is ignored, and the answer is reset to null.
        if (map == null) {
            return;
        } else if((defaultValue != null) && 
                  (defaultValue instanceof String)){
            setValue((String)defaultValue);
        } else {
            setValue(null);
        }
    }

    public void setResolver(InterviewPathResolver resolver) {
        this.resolver = ( resolver == null ) ? InterviewPathResolver.Null : resolver;
    }

    public void setValidator(Validator validator) {
        this.validator = ( validator == null ) ? Validator.TrueValidator : validator;
    }

    public Question getNext() {
        return (validator.accept(tag, getValue(), map))
            ? resolver.getNext(tag)
            : (Question)validator.getErrorQuestion(tag, getValue(), map);
    }

    private ArrayList listeners = new ArrayList();
    public void addListener(ValueSetListener l) {
        listeners.add(l);
    }
}

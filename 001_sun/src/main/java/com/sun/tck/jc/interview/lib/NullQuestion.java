/*
 * Marks a question with no answer whose next step depends on its validator and resolver. getNext
 * asks the validator to accept the tag with no value, then asks the resolver for the question
 * after the tag. setValidator and setResolver must both be called before getNext, because the
 * constructor leaves both fields unset.
 */
package com.sun.tck.jc.interview.lib;

import com.sun.interview.Interview;
import com.sun.interview.Question;

import java.util.Map;

public class NullQuestion extends com.sun.interview.NullQuestion
			  implements InterviewEntry {
    private InterviewPathResolver resolver;
    private Validator validator;
    private Map map;
    private Object defaultValue;

    public NullQuestion(Interview i, String t) {
        super(i,t);
    }

    public void setDefaultValue(String v) {}

    public void setResolver(InterviewPathResolver resolver) {
        // A null resolver becomes InterviewPathResolver.Null.
        this.resolver = ( resolver == null ) ? InterviewPathResolver.Null : resolver;
    }

    public void setValidator(Validator validator) {
        this.validator = ( validator == null ) ? Validator.TrueValidator : validator;
    }

    public Question getNext() {
        // A refused tag yields null, so the interview has no next question here.
        return (validator.accept(tag, null, map))
            ? resolver.getNext(tag) : null;
    }

    public void addListener(ValueSetListener l) {
    }

    public void setKey(String k) { }
}

package com.sun.tck.jc.interview.lib;

/**
 * Indicate that the class implementing this interface can be connected with
 * InterviewPath via Interview Entry mechanism. An entry is a part of an
 * interview path, each entry contains a single question to be asked by the TCK.
 */
public interface InterviewEntry {

    // configuration
    public void setValidator(Validator v);

    /**
     * Implementations in this package replace a null resolver with InterviewPathResolver.Null.
     */
    public void setResolver(InterviewPathResolver r);

    // event handling
    public void addListener(ValueSetListener l);

    // default value
    public void setDefaultValue(String val);

    // export value support
    public void setKey(String key);
}

/*
 * Wraps a TestFilter and forwards every acceptance, description, name and reason call to it.
 * setFilter can swap the inner filter at any time, so code holding the wrapper sees the new
 * behaviour without getting a new object.
 */
package com.sun.tck.jc.interview;

import com.sun.javatest.TestDescription;
import com.sun.javatest.TestFilter;

class WrapperFilter extends TestFilter {
    
    private TestFilter filter;
    
    /** Creates a new instance of WrapperFilter */
    public WrapperFilter(TestFilter filter) {
        super();
        this.filter = filter;
    }
    
    public TestFilter getFilter() {
        return filter;
    }
    
    public void setFilter(final TestFilter filter) {
        this.filter = filter;
    }
    
    public boolean accepts(TestDescription td) throws Fault {
        return filter.accepts(td);
    }
    
    public boolean accepts(TestDescription td, Observer o) throws Fault {
        return filter.accepts(td, o);
    }
    
    public String getDescription() {
        return filter.getDescription();
    }
    
    public String getName() {
        return filter.getName();
    }
    
    public String getReason() {
        return filter.getReason();
    }
    
    /**
     * Compares the inner filter with o, not the wrapper itself; with no inner filter, equality is
     * always false and hashCode falls back to the inherited hash.
     */
    public boolean equals(Object o) {
        return (filter == null) ? false : filter.equals(o);
    }
    
    public int hashCode() {
        return (filter == null) ? super.hashCode() : filter.hashCode();
    }
}

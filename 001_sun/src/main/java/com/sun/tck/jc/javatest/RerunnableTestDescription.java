package com.sun.tck.jc.javatest;

import com.sun.javatest.TestDescription;

/**
 * A test description that knows whether its test runs again: the runner marks it when the test
 * goes back to the queue, and the script marks the second run completed.
 */
public class RerunnableTestDescription extends TestDescription {

    private boolean rerun = false;

    public RerunnableTestDescription(TestDescription td) {
        super(td);
    }

    public boolean isRerun() {
        return rerun;
    }

    public void setRerun() {
        rerun = true;
    }

    public void setRerunCompleted() {
        rerun = false;
    }
}

// Stand-in for the maker's GUI framework (not available): told when a wizard shows a step.
package com.ejt.framework.wizard;

public interface StepListener {
    void stepActivated(String currentIdentifier);
}

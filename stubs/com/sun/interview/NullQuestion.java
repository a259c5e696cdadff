/*
 * Stand-in for the test harness' interview library (not available here): a question that only
 * shows its text and takes no answer.
 */
package com.sun.interview;

public abstract class NullQuestion extends Question {
    protected NullQuestion(Interview interview, String tag) {
        super(interview, tag);
    }
}

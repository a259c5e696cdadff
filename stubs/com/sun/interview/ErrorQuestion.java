/*
 * Stand-in for the test harness' interview library (not available here): shows why an answer
 * was refused; the path does not go on from it.
 */
package com.sun.interview;

public class ErrorQuestion extends Question {
    public ErrorQuestion(Interview interview, String tag) {
        super(interview, tag);
    }

    public Question getNext() {
        return null;
    }
}

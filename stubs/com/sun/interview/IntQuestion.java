/*
 * Stand-in for the test harness' interview library (not available here): a question answered
 * by an integer, in a range when one is given.
 */
package com.sun.interview;

public abstract class IntQuestion extends Question {
    private static final int UNSET = Integer.MIN_VALUE;

    private final int min;
    private final int max;
    private int value = UNSET;

    protected IntQuestion(Interview interview, String tag) {
        this(interview, tag, Integer.MIN_VALUE + 1, Integer.MAX_VALUE);
    }

    protected IntQuestion(Interview interview, String tag, int min, int max) {
        super(interview, tag);
        this.min = min;
        this.max = max;
        clear();
    }

    public int getValue() {
        return value;
    }

    public String getStringValue() {
        return (value == UNSET) ? null : String.valueOf(value);
    }

    public void setValue(int value) {
        this.value = value;
    }

    /** An empty answer clears the question; a text that is no integer in range is refused. */
    public void setValue(String s) throws Interview.Fault {
        if (s == null || s.trim().isEmpty()) {
            value = UNSET;
            return;
        }
        try {
            int v = Integer.parseInt(s.trim());
            if (v < min || v > max) {
                throw new Interview.Fault(tag + ": " + v + " is not in " + min + ".." + max);
            }
            value = v;
        } catch (NumberFormatException e) {
            throw new Interview.Fault(tag + ": not an integer: " + s);
        }
    }

    public void clear() {
        value = UNSET;
    }
}

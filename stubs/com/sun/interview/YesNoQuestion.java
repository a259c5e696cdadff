/*
 * Stand-in for the test harness' interview library (not available here): a question answered
 * Yes or No (either in any case).
 */
package com.sun.interview;

public abstract class YesNoQuestion extends Question {
    public static final String YES = "Yes";
    public static final String NO = "No";

    protected String value;

    protected YesNoQuestion(Interview interview, String tag) {
        super(interview, tag);
        clear();
    }

    public String getValue() {
        return value;
    }

    public String getStringValue() {
        return value;
    }

    public void setValue(String value) {
        if (value != null && !YES.equalsIgnoreCase(value) && !NO.equalsIgnoreCase(value)) {
            throw new IllegalArgumentException(tag + ": " + value + " is neither " + YES + " nor " + NO);
        }
        this.value = (value == null) ? null : YES.equalsIgnoreCase(value) ? YES : NO;
    }

    public void clear() {
        value = null;
    }
}

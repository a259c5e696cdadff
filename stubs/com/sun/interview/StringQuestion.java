/*
 * Stand-in for the test harness' interview library (not available here): a question answered
 * by a line of text.
 */
package com.sun.interview;

public abstract class StringQuestion extends Question {
    protected String value;
    private String[] suggestions;

    protected StringQuestion(Interview interview, String tag) {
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
        this.value = value;
    }

    /** Answers offered to the user; any other text is taken too. */
    public void setSuggestions(String[] suggestions) {
        this.suggestions = suggestions;
    }

    public void clear() {
        value = null;
    }
}

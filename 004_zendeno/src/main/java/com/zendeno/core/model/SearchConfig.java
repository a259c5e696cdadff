package com.zendeno.core.model;

/**
 * How a heap item is looked up: the text searched for and whether its case matters.
 */
public class SearchConfig implements java.io.Serializable {
    private final String text;
    private final boolean caseSensitive;

    public SearchConfig(String text, boolean caseSensitive) {
        this.text = text;
        this.caseSensitive = caseSensitive;
    }

    public String getText() {
        return text;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}

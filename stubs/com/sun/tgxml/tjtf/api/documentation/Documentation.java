/*
 * Stand-in for the test generator host (not available here): the documentation of a test item.
 */
package com.sun.tgxml.tjtf.api.documentation;

import java.util.ArrayList;

public class Documentation {
    private final ArrayList authors;

    public Documentation(ArrayList authors) {
        this.authors = authors;
    }

    public ArrayList getAuthors() {
        return authors;
    }
}

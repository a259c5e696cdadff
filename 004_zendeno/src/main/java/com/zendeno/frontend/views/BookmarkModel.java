package com.zendeno.frontend.views;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The bookmarks of a session: points in time with a description, in the order of their times.
 */
public class BookmarkModel {
    private final List<Bookmark> bookmarks = new ArrayList<Bookmark>();

    public synchronized List<Bookmark> getBookmarks() {
        return new ArrayList<Bookmark>(bookmarks);
    }

    public synchronized void setBookmarks(List<Bookmark> newBookmarks) {
        bookmarks.clear();
        bookmarks.addAll(newBookmarks);
        Collections.sort(bookmarks, (a, b) -> Long.compare(a.getTime(), b.getTime()));
    }

    /**
     * A point in time of the session, in milliseconds since it started.
     */
    public static class Bookmark {
        private final long time;
        private final String description;

        public Bookmark(long time, String description) {
            this.time = time;
            this.description = description;
        }

        public long getTime() {
            return time;
        }

        public String getDescription() {
            return description;
        }
    }
}

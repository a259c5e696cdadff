/*
 * Maps a token to a question or to the question after it, and can be updated from a path. The
 * question classes here hold a resolver and pass their own tag to getNext to find where the
 * interview goes next.
 */
package com.sun.tck.jc.interview.lib;

import com.sun.interview.Interview;
import com.sun.interview.Question;

public interface InterviewPathResolver {
    public class NoEntry extends RuntimeException {
        public NoEntry(String message) {
            super(message);
        }
    };

    /**
     * Stands in when a question is given no resolver: every lookup returns null and both updates
     * do nothing.
     */
    public static final InterviewPathResolver Null = new InterviewPathResolver() {
        public String toString() {
            return "com.sun.tck.jc.interview.lib.Null";
        }

        public Question getQuestion(String name) {
            return null;
        }

        public Question getNext(String name) {
            return null;
        }

        public void update(String token) throws Interview.Fault {
        }

        public void updateFrom(String token) throws Interview.Fault {
        }
    };

	public Question getQuestion(String token) throws NoEntry;
	public Question getNext(String token) throws NoEntry;
	public void update(String path) throws Interview.Fault;
	public void updateFrom(String path) throws Interview.Fault;
};

package com.sun.tck.jc.interview.lib;

import com.sun.interview.ErrorQuestion;
import com.sun.interview.Interview;
import com.sun.interview.Question;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An interview built of entries: the questions are asked in the order they were added, skipping
 * those that isApplicable refuses. The answers are kept in the map values under the questions'
 * tags; each question added with a key exports its answer under that key.
 */
public class CompositeInterview extends Interview implements InterviewPathResolver {

    protected Map values = new HashMap();

    private final List<Question> questions = new ArrayList<Question>();

    public CompositeInterview(Interview parent, String tag) {
        super(parent, tag);
    }

    /** Accepts what either accepts; on refusal, the error question of the first that has one. */
    public static Validator or(final Validator a, final Validator b) {
        return new Validator() {
            public boolean accept(String qTag, Object answer, Map valueMap) {
                return a.accept(qTag, answer, valueMap) || b.accept(qTag, answer, valueMap);
            }

            public ErrorQuestion getErrorQuestion(String qTag, Object answer, Map valueMap) {
                ErrorQuestion q = a.getErrorQuestion(qTag, answer, valueMap);
                return (q != null) ? q : b.getErrorQuestion(qTag, answer, valueMap);
            }
        };
    }

    public static Validator not(final Validator v) {
        return new Validator() {
            public boolean accept(String qTag, Object answer, Map valueMap) {
                return !v.accept(qTag, answer, valueMap);
            }

            public ErrorQuestion getErrorQuestion(String qTag, Object answer, Map valueMap) {
                return null;
            }
        };
    }

    /** The tag that a question of this interview named t has. */
    public String createTag(String t) {
        return (getTag() == null) ? t : getTag() + "." + t;
    }

    public void addQuestion(Question q, String key) {
        addQuestion(q, key, null);
    }

    /** Adds an entry; a default value, if given, becomes its answer now. */
    public void addQuestion(Question q, String key, String defaultValue) {
        InterviewEntry entry = (InterviewEntry) q;
        entry.setKey(key);
        entry.setResolver(this);
        if (defaultValue != null) {
            entry.setDefaultValue(defaultValue);
            q.clear();
        }
        questions.add(q);
    }

    /** The answer to the question named t, as text; null when it has none. */
    public String getValue(String t) {
        Object v = values.get(createTag(t));
        return (v == null) ? null : v.toString();
    }

    public void putValue(String t, String value) {
        values.put(createTag(t), value);
    }

    public boolean isApplicable(Question q) {
        return true;
    }

    public Question getFirstQuestion() {
        return nextFrom(0);
    }

    private Question nextFrom(int index) {
        for (int i = index; i < questions.size(); i++) {
            if (isApplicable(questions.get(i))) {
                return questions.get(i);
            }
        }
        return getFinalQuestion();
    }

    private int indexOf(String token) {
        for (int i = 0; i < questions.size(); i++) {
            if (questions.get(i).getTag().equals(token)) {
                return i;
            }
        }
        throw new NoEntry(token);
    }

    public Question getQuestion(String token) throws NoEntry {
        return questions.get(indexOf(token));
    }

    public Question getNext(String token) throws NoEntry {
        return nextFrom(indexOf(token) + 1);
    }

    /** The path is worked out on each getNext, from the answers, so there is nothing to update. */
    public void update(String path) throws Interview.Fault {
    }

    public void updateFrom(String path) throws Interview.Fault {
    }
}

/*
 * Stand-in for the test harness' interview library (not available here): a set of questions
 * asked one after the other. Each question names the next; the path ends at the interview's final
 * question. The texts come from the bundle i18n.properties in the interview class's package
 * (key <question tag>.text).
 */
package com.sun.interview;

import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Interview {
    public static class Fault extends Exception {
        public Fault(String msg) {
            super(msg);
        }
    }

    private final Interview parent;
    private final String tag;
    private Question finalQuestion;

    public Interview(Interview parent, String tag) {
        this.parent = parent;
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public ResourceBundle getResourceBundle() {
        String name = getClass().getName();
        try {
            return ResourceBundle.getBundle(name.substring(0, name.lastIndexOf('.') + 1) + "i18n",
                    java.util.Locale.getDefault(), getClass().getClassLoader());
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /** The first question of the path; an interview without questions is at its end at once. */
    public Question getFirstQuestion() {
        return getFinalQuestion();
    }

    /** The question that ends the path. */
    public synchronized Question getFinalQuestion() {
        if (finalQuestion == null) {
            finalQuestion = new Question(this, "final") {
                public Question getNext() {
                    return null;
                }
            };
        }
        return finalQuestion;
    }

    /**
     * Answers the questions on the path with the values that the map holds under their tags;
     * a question the map does not name keeps its value. Fails when the path stops before its end:
     * the message tells which answer was refused.
     */
    public void load(Map<String, String> answers) throws Fault {
        Question q = getFirstQuestion();
        while (q != getFinalQuestion()) {
            String a = answers.get(q.getTag());
            if (a != null) {
                try {
                    q.setValue(a);
                } catch (IllegalArgumentException e) {
                    throw new Fault(e.getMessage());
                }
            }
            Question next = q.getNext();
            if (next == null || next instanceof ErrorQuestion) {
                throw new Fault(q.getTag() + ": the answer \"" + q.getStringValue() + "\" is refused"
                        + (next == null ? "" : ": " + next.getText()));
            }
            q = next;
        }
    }

    /** Writes the values of the questions on the path into the map, each as its question does. */
    public void export(Map map) {
        for (Question q = getFirstQuestion(); q != null; q = q.getNext()) {
            q.export(map);
        }
    }
}

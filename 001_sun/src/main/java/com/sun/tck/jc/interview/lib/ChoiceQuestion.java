package com.sun.tck.jc.interview.lib;

import com.sun.interview.ErrorQuestion;
import com.sun.interview.Interview;

import java.util.Arrays;
import java.util.Map;

/**
 * A question answered by one of a fixed set of values. Each value has a text to show; an answer
 * may give either, and the value is kept. An answer outside the set is refused.
 */
public class ChoiceQuestion extends StringQuestion {

    private String[] choices;
    private String[] displayChoices;

    public ChoiceQuestion(Interview i, String tag, String[] choices, String[] displayChoices,
                          Validator v, Map m) {
        super(i, tag, oneOf(choices, v), m);
        this.choices = choices;
        this.displayChoices = displayChoices;
    }

    private static Validator oneOf(final String[] choices, final Validator v) {
        final Validator inner = (v == null) ? Validator.TrueValidator : v;
        return new Validator() {
            public boolean accept(String qTag, Object answer, Map valueMap) {
                return (answer == null || Arrays.asList(choices).contains(answer))
                        && inner.accept(qTag, answer, valueMap);
            }

            public ErrorQuestion getErrorQuestion(String qTag, Object answer, Map valueMap) {
                return inner.getErrorQuestion(qTag, answer, valueMap);
            }
        };
    }

    public void setValue(String v) {
        // the shown text stands for its value (the texts are set once the constructor is done)
        if (v != null && displayChoices != null) {
            for (int i = 0; i < displayChoices.length; i++) {
                if (v.trim().equals(displayChoices[i].trim())) {
                    v = choices[i];
                }
            }
        }
        super.setValue(v);
    }
}

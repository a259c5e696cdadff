/*
 * Stand-in for the test harness (not available here): one status for several test cases, the
 * worst of theirs, with a count of each kind and the names of the cases that did not pass.
 */
package com.sun.javatest.lib;

import com.sun.javatest.Status;

import java.util.ArrayList;
import java.util.List;

public class MultiStatus {
    private final int[] counts = new int[4];
    private final List<String> notPassed = new ArrayList<>();
    private int worst = Status.PASSED;

    public void add(String id, Status s) {
        counts[s.getType()]++;
        if (!s.isPassed()) {
            notPassed.add(id + ": " + s);
        }
        // not run counts as worse than failed, error as the worst
        int rank = rank(s.getType());
        if (rank > rank(worst)) {
            worst = s.getType();
        }
    }

    private static int rank(int type) {
        return type == Status.ERROR ? 3 : type == Status.NOT_RUN ? 2 : type;
    }

    public Status getStatus() {
        String reason = counts[Status.PASSED] + " passed, " + counts[Status.FAILED] + " failed, "
                + counts[Status.ERROR] + " errors, " + counts[Status.NOT_RUN] + " not run";
        if (!notPassed.isEmpty()) {
            reason += "; " + String.join("; ", notPassed);
        }
        return new Status(worst, reason);
    }
}

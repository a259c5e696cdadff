/*
 * Stand-in for the test harness (not available here): the outcome of a test, a type and a reason.
 */
package com.sun.javatest;

public class Status {
    public static final int PASSED = 0;
    public static final int FAILED = 1;
    public static final int ERROR = 2;
    public static final int NOT_RUN = 3;

    private static final String[] NAMES = {"Passed.", "Failed.", "Error.", "Not run."};

    private final int type;
    private final String reason;

    public Status(int type, String reason) {
        if (type < PASSED || type > NOT_RUN) {
            throw new IllegalArgumentException(String.valueOf(type));
        }
        this.type = type;
        this.reason = (reason == null) ? "" : reason.replace('\n', ' ').replace('\r', ' ');
    }

    public static Status passed(String reason) { return new Status(PASSED, reason); }
    public static Status failed(String reason) { return new Status(FAILED, reason); }
    public static Status error(String reason) { return new Status(ERROR, reason); }

    public int getType() { return type; }
    public String getReason() { return reason; }
    public boolean isPassed() { return type == PASSED; }
    public boolean isFailed() { return type == FAILED; }
    public boolean isError() { return type == ERROR; }

    /** The same type with the reason extended by the given text. */
    public Status augment(String more) {
        if (more == null || more.length() == 0) {
            return this;
        }
        return new Status(type, reason.length() == 0 ? more : reason + " [" + more + "]");
    }

    /** This status' type and reason, extended by the reason of the other status. */
    public Status augment(Status other) {
        return (other == null) ? this : augment(other.getReason());
    }

    /** Ends the process; the exit code is the type (0 passed, 1 failed, 2 error, 3 not run). */
    public void exit() {
        System.exit(type);
    }

    public String toString() {
        return reason.length() == 0 ? NAMES[type] : NAMES[type] + " " + reason;
    }
}

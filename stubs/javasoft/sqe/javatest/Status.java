/*
 * Stand-in for the test harness (not available here): the status of the older test interface;
 * its types are numbered as com.sun.javatest.Status numbers them.
 */
package javasoft.sqe.javatest;

public class Status {
    public static final int PASSED = 0;
    public static final int FAILED = 1;
    public static final int ERROR = 2;

    private final int type;
    private final String reason;

    private Status(int type, String reason) {
        this.type = type;
        this.reason = reason;
    }

    public static Status passed(String reason) { return new Status(PASSED, reason); }
    public static Status failed(String reason) { return new Status(FAILED, reason); }
    public static Status error(String reason) { return new Status(ERROR, reason); }

    public int getType() { return type; }
    public String getReason() { return reason; }
}

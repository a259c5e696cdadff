/*
 * Stand-in for the test generator host (not available here): a specification a test targets, by name
 * and version; a lower modifier means "this version or later", an upper one "this version or
 * earlier".
 */
package com.sun.tgxml.tjtf.api.attributes;

public class TargetSpec {
    private final String id;
    private final int major;
    private final int minor;
    private final boolean lower;
    private final boolean upper;

    public TargetSpec(String id, int major, int minor, boolean lower, boolean upper) {
        this.id = id;
        this.major = major;
        this.minor = minor;
        this.lower = lower;
        this.upper = upper;
    }

    public String getID() { return id; }
    public int getMajor() { return major; }
    public int getMinor() { return minor; }
    public boolean isLowerModifierSet() { return lower; }
    public boolean isUpperModifierSet() { return upper; }

    public boolean inSpec(int major, int minor) {
        int c = (major != this.major) ? Integer.compare(major, this.major) : Integer.compare(minor, this.minor);
        return c == 0 || (lower && c > 0) || (upper && c < 0);
    }
}

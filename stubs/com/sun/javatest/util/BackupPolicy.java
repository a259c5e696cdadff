/*
 * Stand-in for the test harness (not available here): how old result files are kept. This
 * stand-in keeps none: a new result replaces the old one.
 */
package com.sun.javatest.util;

public class BackupPolicy {
}

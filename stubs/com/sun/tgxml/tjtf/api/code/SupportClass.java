/*
 * Stand-in for the test generator host (not available here): a support class of a test library.
 */
package com.sun.tgxml.tjtf.api.code;

public class SupportClass {
}

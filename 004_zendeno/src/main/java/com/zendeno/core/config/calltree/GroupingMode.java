package com.zendeno.core.config.calltree;

/**
 * What a call tree node stands for: a method, a class or a package.
 */
public enum GroupingMode {
    METHOD, CLASS, PACKAGE
}

package com.zendeno.frontend.attach;

/**
 * What the attach dialog was closed with: attach to a local JVM, go to a remote one, or only
 * take an HPROF heap dump of the local JVM.
 */
public enum AttachType {
    TYPE_ATTACH, TYPE_ATTACH_REMOTE, TYPE_ATTACH_HPROF
}

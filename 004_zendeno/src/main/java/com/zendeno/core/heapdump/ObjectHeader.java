/*
 * Declares read accessors for an object record's type, class info, size, two ids, flags and a
 * reference flag.
 */
package com.zendeno.core.heapdump;

import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.ObjectType;

public interface ObjectHeader {

    ObjectType getType();
    ClassInfo getHandle();
    int getSize();
    long getId();
    long getNextId();
    int getFlags();
    boolean isReference();
}

/*
 * Maps a nullable ClassInfo to a ClassDescriptor through the convert property: null becomes
 * ClassDescriptor.UNKNOWN, otherwise id, className, modifiers and sourceFile are copied.
 */
package com.zendeno.frontend.descriptor.kryo.convert

import com.zendeno.core.calltree2.ClassInfo
import com.zendeno.integrations.data.ClassDescriptor

private fun convertClassDescriptor(classDesc: ClassInfo?): ClassDescriptor =
    classDesc.let {
        if (it == null) ClassDescriptor.UNKNOWN
        else ClassDescriptor(it.id, it.className, it.modifiers, it.sourceFile)
    }

val ClassInfo?.convert: ClassDescriptor get() = convertClassDescriptor(this@convert)

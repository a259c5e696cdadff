/*
 * Translates between the command enums Liveness and ThreadStatus and the core filter enums, and
 * turns frame keys and path filters into method descriptors by looking ids up in a MethodInfo map.
 * The file name is set so that Java callers reach these top-level functions through the class
 * Descriptors. Ids that are missing from the map, or whose MethodInfo has no classInfo, are
 * dropped silently rather than failing.
 */
@file:JvmName("Descriptors")

package com.zendeno.frontend.descriptor.kryo.convert

import com.zendeno.core.analysis.filter.CoreThreadStatus
import com.zendeno.core.analysis.filter.LivenessFilter
import com.zendeno.core.analysis.filter.PathFilter
import com.zendeno.core.calltree2.FrameKey
import com.zendeno.core.calltree2.MethodInfo
import com.zendeno.integrations.commands.Liveness
import com.zendeno.integrations.commands.RemovalEntry
import com.zendeno.integrations.commands.ThreadStatus
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor

private fun convertLiveness(liveness: Liveness): LivenessFilter =
    when (liveness) {
        Liveness.LIVE -> LivenessFilter.LIVE
        Liveness.GCED -> LivenessFilter.GCED
        Liveness.ALL -> LivenessFilter.ALL
    }

private fun convertThreadStatus(status: ThreadStatus): CoreThreadStatus =
    when (status) {
        ThreadStatus.ALL -> CoreThreadStatus.ALL
        ThreadStatus.RUNNING -> CoreThreadStatus.RUNNING
        ThreadStatus.SLEEPING -> CoreThreadStatus.SLEEPING
        ThreadStatus.BLOCKING -> CoreThreadStatus.BLOCKING
        ThreadStatus.NET_IO -> CoreThreadStatus.NET_IO
    }

/**
 * Both null and CoreThreadStatus.ALL give ThreadStatus.ALL, so every input has a result.
 */
fun toThreadStatus(status: CoreThreadStatus?): ThreadStatus =
    when (status) {
        CoreThreadStatus.RUNNING -> ThreadStatus.RUNNING
        CoreThreadStatus.SLEEPING -> ThreadStatus.SLEEPING
        CoreThreadStatus.BLOCKING -> ThreadStatus.BLOCKING
        CoreThreadStatus.NET_IO -> ThreadStatus.NET_IO
        CoreThreadStatus.ALL, null -> ThreadStatus.ALL
    }

/**
 * A null receiver means no filter was chosen, so it falls back to ALL instead of throwing.
 */
val ThreadStatus?.coreStatusOrAll: CoreThreadStatus
    get() = if (this != null) convertThreadStatus(this) else CoreThreadStatus.ALL

val ThreadStatus.coreStatus: CoreThreadStatus get() = convertThreadStatus(this)
val Liveness.livenessFilter: LivenessFilter get() = convertLiveness(this)

/**
 * A null list or a null map gives an empty list. Each frame id that has no usable MethodInfo is
 * skipped, so three keys with one unknown id yield two descriptors.
 */
fun List<FrameKey>?.toMethodDescriptors(map: Map<Long, MethodInfo>?): List<MethodDescriptor> =
    if (this == null || map == null) emptyList() else mapNotNull { map[it.id].convert() }

/**
 * Plain ids come first and are flagged false. Paths follow and are flagged true, each one
 * represented only by the method of its last frame.
 */
fun PathFilter?.toRemovalEntries(map: Map<Long, MethodInfo>?): List<RemovalEntry> =
    if (this == null || map == null) emptyList() else {
        mutableListOf<RemovalEntry>().also { result ->
            result.addAll(ids.mapNotNull { map[it].convert() }.map { RemovalEntry(it, false) })
            result.addAll(paths.mapNotNull { path ->
                map[path.lastOrNull()?.id].convert()
            }.map { RemovalEntry(it, true) })
        }
    }

/**
 * Returns null when the receiver or its classInfo is null, which is what lets the callers above
 * use mapNotNull. It builds the ClassDescriptor inline rather than going through the
 * ClassInfo?.convert property.
 */
@JvmName("toMethodDescriptor")
private fun MethodInfo?.convert(): MethodDescriptor? {
    val class_ = this?.classInfo
    if (this == null || class_ == null) return null
    return MethodDescriptor(id, methodName, methodSignature, ClassDescriptor(class_.id, class_.className, class_.modifiers,
        class_.sourceFile))
}

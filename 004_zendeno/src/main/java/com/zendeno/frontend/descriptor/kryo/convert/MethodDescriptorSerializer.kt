/*
 * Kryo serializer that writes a MethodInfo by turning it into a MethodDescriptor and handing that
 * to the serializer Kryo has registered for MethodDescriptor. Reading is rejected. Class
 * descriptors are memoized per instance by class id, so methods of the same class share one
 * converted ClassDescriptor.
 */
package com.zendeno.frontend.descriptor.kryo.convert

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.core.calltree2.ClassInfo
import com.zendeno.core.calltree2.MethodInfo
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor
import gnu.trove.map.hash.TLongObjectHashMap

/**
 * Writes [MethodInfo] values as [MethodDescriptor]s, caching the
 * converted [ClassDescriptor] of each class by its id.
 */
class MethodDescriptorSerializer: Serializer<MethodInfo>() {

    /**
     * Never cleared, so a class keeps the descriptor from its first conversion for as long as this
     * serializer lives.
     */
    private val descriptorCache: TLongObjectHashMap<ClassDescriptor> = TLongObjectHashMap()

    override fun read(kryo: Kryo, input: Input, type: Class<MethodInfo>): MethodInfo =
        // Only writing is supported.
        throw UnsupportedOperationException("not implemented")

    /**
     * A null class gives UNKNOWN without touching the cache. The descriptor is stored under
     * descriptor.id, which equals this.id because convert copies it.
     */
    private fun ClassInfo?.cachedDescriptor(): ClassDescriptor {
        if (this == null) return ClassDescriptor.UNKNOWN
        val id = this.id
        val cached = descriptorCache.get(id)
        if (cached != null) return cached
        else {
            val descriptor = this.convert
            descriptorCache.put(descriptor.id, descriptor)
            return descriptor
        }
    }

    override fun write(kryo: Kryo, out: Output, value: MethodInfo) {
        val descriptor = MethodDescriptor(
            value.id,
            value.methodName,
            value.methodSignature,
            value.classInfo.cachedDescriptor()
        )
        // Only the descriptor reaches the stream, in whatever format the registered
        // MethodDescriptor serializer writes it.
        kryo.getRegistration(
            descriptor.javaClass
        )
            .serializer
            .write(
                kryo,
                out, descriptor)
    }
}

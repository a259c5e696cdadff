/*
 * Kryo serializer factory that picks a serializer by exact class: File, ClassDescriptor and
 * MethodDescriptor get dedicated serializers, and any other class gets the annotated field
 * serializer. The id sets and caches live here, so all descriptor serializers this registry makes
 * share them.
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.factories.SerializerFactory
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor

import gnu.trove.map.hash.TLongObjectHashMap
import gnu.trove.set.hash.TLongHashSet

import java.io.File

open class SerializerRegistry(protected val config: SerializerConfig) : SerializerFactory {

    protected val classIds = TLongHashSet()

    protected val methodIds = TLongHashSet()

    private val classDescriptors = TLongObjectHashMap<ClassDescriptor>()

    private val methodDescriptors = TLongObjectHashMap<MethodDescriptor>()

    override fun makeSerializer(kryo: Kryo, type: Class<*>): Serializer<*> {
        // Matching uses class equality, so a subclass of a descriptor falls to the else branch.
        when (type) {
            File::class.java -> return FileSerializer()
            ClassDescriptor::class.java -> return IdObjectSerializer(kryo, type as Class<ClassDescriptor>, config, classIds, classDescriptors, ClassDescriptor.UNKNOWN)
            MethodDescriptor::class.java -> return MethodDescriptorSerializer(kryo, config, methodIds, methodDescriptors, MethodDescriptor.UNKNOWN)
            else -> return AnnotatedFieldSerializer<Any?>(kryo, type, config)
        }
    }
}

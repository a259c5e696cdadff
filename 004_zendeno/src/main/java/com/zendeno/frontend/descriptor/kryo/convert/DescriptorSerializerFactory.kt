/*
 * Kryo serializer registry that sends ClassInfo and MethodInfo to the descriptor serializers and
 * leaves every other type to the base SerializerRegistry. createConfig packages this factory class
 * with those two types as a SerializerClassSet.
 */
package com.zendeno.frontend.descriptor.kryo.convert

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.zendeno.core.calltree2.ClassInfo
import com.zendeno.core.calltree2.MethodInfo
import com.zendeno.integrations.ide.SerializerClassSet
import com.zendeno.integrations.ide.SerializerConfig
import com.zendeno.integrations.ide.SerializerRegistry

/**
 * [SerializerRegistry] that adds custom serializers
 * for [ClassInfo] and [MethodInfo].
 */
class DescriptorSerializerFactory(config: SerializerConfig) : SerializerRegistry(config) {

    /**
     * The match is on exact Class equality, so subclasses of ClassInfo or MethodInfo go to super.
     * Each call builds a new serializer instance.
     */
    override fun makeSerializer(kryo: Kryo, type: Class<*>): Serializer<*> =
        when (type) {
            ClassInfo::class.java -> ClassDescriptorSerializer()
            MethodInfo::class.java -> MethodDescriptorSerializer()
            else -> super.makeSerializer(kryo, type)
        }

    companion object {
        @JvmStatic fun createConfig(): SerializerClassSet =
            SerializerClassSet(DescriptorSerializerFactory::class.java,
                ClassInfo::class.java, MethodInfo::class.java)
    }
}

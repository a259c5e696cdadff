package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.factories.SerializerFactory
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor

/**
 * The serializer factory of one side and the types its class and method descriptors have there.
 * The factory class needs a constructor taking SerializerConfig.
 */
class SerializerClassSet @JvmOverloads constructor(
        private val factoryClass: Class<out SerializerFactory> = SerializerRegistry::class.java,
        private val classClasses: Class<*> = ClassDescriptor::class.java,
        private val methodClasses: Class<*> = MethodDescriptor::class.java) {
    fun getFactoryClass(): Class<out SerializerFactory> = factoryClass

    fun getClassClasses(): Class<*> = classClasses

    fun getMethodClasses(): Class<*> = methodClasses
}

package com.zendeno.frontend.descriptor.kryo.convert

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.core.calltree2.ClassInfo
import com.zendeno.integrations.data.ClassDescriptor

/**
 * Kryo serializer that writes [ClassInfo] objects as their [ClassDescriptor], using the serializer registered for the descriptor class
 */
internal class ClassDescriptorSerializer : Serializer<ClassInfo>() {
    /**
     * Reading always throws, so this serializer can only be used when writing.
     */
    override fun read(kryo: Kryo, input: Input, type: Class<ClassInfo>): ClassInfo {
        return readClassDescriptor(kryo, input, type)
    }

    /**
     * Reading is not supported
     */
    fun readClassDescriptor(kryo: Kryo, input: Input, type: Class<ClassInfo>): ClassInfo {
        throw UnsupportedOperationException("not implemented")
    }

    override fun write(kryo: Kryo, output: Output, classDesc: ClassInfo) {
        writeClassDescriptor(kryo, output, classDesc)
    }

    /**
     * Convert a [ClassInfo] to a class descriptor object and write it to an output
     */
    fun writeClassDescriptor(kryo: Kryo, out: Output, classDesc: ClassInfo) {
        // The ClassInfo itself never reaches the stream; only its descriptor form is written, so a
        // reader has to expect ClassDescriptor data.
        val ex = classDesc.convert
        // The descriptor's registered serializer is called directly, so no class tag is written
        // first; getRegistration throws if the descriptor class is not registered with this Kryo.
        kryo.getRegistration(ex.javaClass).serializer.write(kryo, out, ex)
    }
}

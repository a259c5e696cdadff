package com.zendeno.integrations.ide

/**
 * The negotiated protocol version and the classes that descriptor fields take on this side.
 */
class SerializerConfig(@Volatile private var version: Int,
                       private val classDescriptorClass: Class<*>,
                       private val methodDescriptorClass: Class<*>) {
    fun getVersion(): Int = version

    fun setVersion(version: Int) {
        this.version = version
    }

    fun getClassDescriptorClass(): Class<*> = classDescriptorClass

    fun getMethodDescriptorClass(): Class<*> = methodDescriptorClass
}

package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output

/**
 * Stands in for a field the peer's protocol version does not know: writes nothing and reads the
 * field's declared default value.
 */
internal class DefaultValueSerializer(private val type: Class<*>, private val value: String) : Serializer<Any?>() {
    override fun write(kryo: Kryo, output: Output, obj: Any?) {
    }

    override fun read(kryo: Kryo, input: Input, type: Class<Any?>): Any? =
        when (this.type) {
            String::class.java -> value
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> value.toInt()
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> value.toLong()
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> value.toBoolean()
            else -> if (this.type.isEnum) this.type.enumConstants.first { (it as Enum<*>).name == value } else null
        }
}

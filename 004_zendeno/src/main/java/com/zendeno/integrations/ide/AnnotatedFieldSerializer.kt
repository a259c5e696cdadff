/*
 * Serializes objects field by field with Kryo. Only classes and fields marked with Serialize are
 * accepted, and fields are adapted to the protocol version held in the shared SerializerConfig.
 * Field setup runs in configureFields once the constructor has stored the config, and again
 * whenever Kryo rebuilds the cached fields. Descriptor fields get their concrete classes from the
 * config. Fields newer than the version are dropped or given a default-value serializer. After
 * reading, PostProcessable objects get a final hook.
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.factories.ReflectionSerializerFactory
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.serializers.FieldSerializer
import com.zendeno.integrations.commands.ClassDescField
import com.zendeno.integrations.commands.DefaultValue
import com.zendeno.integrations.commands.MethodDescField
import com.zendeno.integrations.commands.NoSerializer
import com.zendeno.integrations.commands.PostProcessable
import com.zendeno.integrations.commands.Serialize

import java.io.NotSerializableException

internal open class AnnotatedFieldSerializer<T>(kryo: Kryo, type: Class<*>, serializerConfig: SerializerConfig) : FieldSerializer<T>(kryo, type) {

    // rebuildCachedFields() is already called by the super constructor, before the config is set
    private val initialized: Boolean

    val config: SerializerConfig

    init {
        config = serializerConfig
        initialized = true
        // Checked after config is set; rejecting a class throws out of construction, so no
        // serializer exists for it.
        if (type.annotations.none { it.annotationClass == Serialize::class }) {
            throw NotSerializableException("only classes marked with " + Serialize::class.java.name + " can be used: " + type.name)
        }
        configureFields()
    }

    override final fun getType(): Class<*> {
        return super.getType()
    }

    override fun rebuildCachedFields() {
        super.rebuildCachedFields()
        if (initialized) {
            configureFields()
        }
    }

    override fun read(kryo: Kryo, input: Input, type: Class<T>): T {
        val o = super.read(kryo, input, type)
        // Runs only after every kept field has been filled in.
        if (o is PostProcessable) {
            o.postProcessCreation()
        }
        return o
    }

    private fun configureFields() {
        val iter = fields.iterator()
        while (iter.hasNext()) {
            val field = iter.next()
            val f = field.field
            val annotations = f.annotations
            if (annotations.any { it.annotationClass == MethodDescField::class }) {
                field.setClass(config.getMethodDescriptorClass(), null)
            } else if (annotations.any { it.annotationClass == ClassDescField::class }) {
                field.setClass(config.getClassDescriptorClass(), null)
            }

            val serialize = annotations.firstOrNull { it.annotationClass == Serialize::class } as? Serialize
            if (serialize == null) {
                removeField(f.name)
            } else {
                // fields newer than the negotiated version are only kept if they declare a default value
                if (serialize.value > config.getVersion()) {
                    val value = annotations.firstOrNull { it.annotationClass == DefaultValue::class } as? DefaultValue
                    if (value == null) {
                        removeField(f.name)
                    } else {
                        if (value.customSerializer != NoSerializer::class) {
                            field.setSerializer(ReflectionSerializerFactory(value.customSerializer.java).makeSerializer(kryo, f.type))
                        } else {
                            field.setSerializer(DefaultValueSerializer(f.type, value.value))
                        }
                    }
                }
            }
        }
    }
}

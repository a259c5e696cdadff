/*
 * Sends each IdObject in full only the first time its id appears, and afterwards only its id, so
 * the reading side must see the same sequence of writes.
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.integrations.data.IdObject

import gnu.trove.map.hash.TLongObjectHashMap
import gnu.trove.set.hash.TLongHashSet

/**
 * Serializes an IdObject such as a ClassDescriptor or MethodDescriptor to/from an ID,
 * or the full object if it has not yet been serialized.
 */
internal open class IdObjectSerializer<T : IdObject>(kryo: Kryo,
                                                     type: Class<T>,
                                                     config: SerializerConfig,
                                                     private val writtenIds: TLongHashSet,
                                                     private val readObjects: TLongObjectHashMap<T>,
                                                     private val unknownObject: T) : AnnotatedFieldSerializer<T>(kryo, type, config) {

    init {
        // Kryo copy then returns the same instance instead of a clone.
        isImmutable = true
    }

    fun writeIdObject(kryo: Kryo, output: Output, idObject: T) {
        // Format is a boolean followed by either the full fields or a long id; for example, id 42
        // gives true plus fields the first time and false plus 42 after that.
        if (writtenIds.add(idObject.id)) {
            output.writeBoolean(true)
            super.write(kryo, output, idObject)
        } else {
            output.writeBoolean(false)
            output.writeLong(idObject.id)
        }
    }

    override fun write(kryo: Kryo, output: Output, t: T) {
        writeIdObject(kryo, output, t)
    }

    fun readIdObject(kryo: Kryo, input: Input, type: Class<T>) : T {
        if (input.readBoolean()) {
            // The resolved instance, not the raw one, is cached, so later id references return it.
            val readResolve = resolve(super.read(kryo, input, type))
            readObjects.put(readResolve.id, readResolve)
            return readResolve
        } else {
            val id = input.readLong()
            val obj = readObjects[id]
            if (obj != null) {
                return obj
            } else {
                // An id never seen in full on this side yields the placeholder instead of failing.
                return unknownObject
            }
        }
    }

    override fun read(kryo: Kryo, input: Input, type: Class<T>): T {
        return readIdObject(kryo, input, type)
    }

    fun forgetIds(ids: Collection<kotlin.Long>) {
        // Removed ids are sent in full again on their next write.
        ids.forEach {
            writtenIds.remove(it)
        }
    }

    protected open fun resolve(value: @UnsafeVariance T) : T {
        return value
    }
}

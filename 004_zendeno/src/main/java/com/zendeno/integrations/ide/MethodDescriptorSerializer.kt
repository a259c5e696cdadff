package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.zendeno.integrations.data.MethodDescriptor
import gnu.trove.map.hash.TLongObjectHashMap
import gnu.trove.set.hash.TLongHashSet

/**
 * Id serializer of method descriptors.
 */
internal class MethodDescriptorSerializer(kryo: Kryo,
                                          config: SerializerConfig,
                                          writtenIds: TLongHashSet,
                                          readObjects: TLongObjectHashMap<MethodDescriptor>,
                                          unknownObject: MethodDescriptor)
    : IdObjectSerializer<MethodDescriptor>(kryo, MethodDescriptor::class.java, config, writtenIds, readObjects, unknownObject)

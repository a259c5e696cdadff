/*
 * Reads the one-byte type code at the start of a snapshot record and hands the rest of the record
 * to one of three handlers chosen by that code. The constructor fixes the handlers. read sets the
 * class cache, source and body flag on the chosen handler before delegating to it. The same
 * handler objects and one TypeInfo are reused for every record, so a returned handler's state
 * holds only until the next read.
 */
package com.zendeno.core.heapdump;

import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.DefaultHandler;
import com.zendeno.core.calltree2.InstanceOfHandler;
import com.zendeno.core.calltree2.ObjectBase;
import com.zendeno.core.calltree2.ObjectType;
import com.zendeno.core.calltree2.RecordHandler;
import com.zendeno.core.heapdump.input.SnapshotInput;
import com.zendeno.core.util.collections.cache.CacheMap;

import java.io.IOException;

public abstract class AbstractRecordReader {

    private ObjectBase concreteHandler;
    private InstanceOfHandler instanceOfHandler;
    private DefaultHandler defaultHandler;

    /**
     * Reused across calls and passed to the handler, so each read overwrites its contents.
     */
    private TypeInfo info = new TypeInfo();

    protected AbstractRecordReader(ObjectBase concreteHandler, InstanceOfHandler instanceOfHandler, DefaultHandler defaultHandler) {
        this.concreteHandler = concreteHandler;
        this.instanceOfHandler = instanceOfHandler;
        this.defaultHandler = defaultHandler;
    }

    public RecordHandler read(
            Snapshot snapshot, CacheMap<ClassInfo> classCache, Snapshot.SnapshotListener listener,
            boolean readBodies, ElementVisitor filter, boolean collectReferences) throws IOException {

        readTypeInfo(snapshot.getInput(), info);
        // When the code yields no type, nothing more is read and the caller gets null.
        if (info.type == null) {
            return null;
        }

        RecordHandler handler = null;
        switch (info.type) {
            case CONCRETE_CLASS:
                handler = concreteHandler;
                break;
            case INSTANCE_OF_CLASS:
                handler = instanceOfHandler;
                break;
            // The default handler serves every remaining type, so it is told which type it is
            // reading.
            default:
                handler = defaultHandler;
                defaultHandler.setType(info.type);
                break;
        }

        handler.setClassCache(classCache);
        handler.setSource(snapshot.getSource());
        handler.setReadBodies(readBodies);

        // A filter that rejects this record's type is dropped rather than passed on, so the
        // handler reads the record unfiltered.
        if (filter != null && !filter.accepts(info.type)) {
            filter = null;
        }

        handler.read(snapshot, listener, filter, collectReferences, info);

        return handler;
    }

    protected void readTypeInfo(SnapshotInput snapshotInput, TypeInfo typeInfo) throws IOException {
        // The raw code is kept in length alongside the decoded type. readUnsignedByte gives 0 to
        // 255, so the short cast never turns negative.
        typeInfo.length = readType(snapshotInput);
        typeInfo.type = ObjectType.fromValue(typeInfo.length);
    }

    /**
     * Protected and non-final, so a subclass can read the code in another width.
     */
    protected short readType(SnapshotInput snapshotInput) throws IOException {
        return (short) snapshotInput.readUnsignedByte();
    }

    public static class TypeInfo {

        public ObjectType type;
        public int length;
    }
}

/*
 * Handles object-array records of the dump and passes other array kinds to the base LazyArray.
 * From version 31 an array starts with an int length. Its entries are each led by a positive int
 * and hold an id, and an int of zero or less ends them. Earlier versions lead each id with a true
 * boolean and end with false. read counts or visits the entries, loadValues collects the ids, and
 * dump copies the entries to an output.
 */
package com.zendeno.core.heapdump2;

import com.zendeno.agent.io.DumpOutput;
import com.zendeno.core.heapdump.ElementVisitor;
import com.zendeno.core.heapdump.Snapshot;
import com.zendeno.core.lazy.LazyArray;
import com.zendeno.core.heapdump.io.SnapshotInput;
import com.zendeno.core.calltree2.ObjectType;

import java.io.IOException;

public class ObjectArrayRecordReader extends LazyArray
{
    /**
     * Holds the length from the packed header, or -1 when the format has no header.
     */
    private int elementCount;

    @Override
    protected void loadValues(SnapshotInput snapshotInput, int idSize) throws IOException {

        ObjectType objectType = getObjectType();
        boolean packedFormat = input.getSnapshot().getVersion() >= 31;

        if (objectType == ObjectType.OBJECT_ARRAY) {
            // Old-format loading stops after 10000 ids; the packed format has no cap.
            while (packedFormat && input.readInt() > 0 || !packedFormat && input.readBoolean() && values.size() < 10000) {
                values.add( Long.valueOf( input.readId() ) );
            }

            count = values.size();
        } else {
            super.loadValues(snapshotInput, idSize);
        }
    }

    @Override
    public long dump(DumpOutput dumper, int minLength, long id) throws IOException {
        if (getObjectType() == ObjectType.OBJECT_ARRAY) {
            input.seek( position );
            // format differs for different versions
            boolean packedFormat = input.getSnapshot().getVersion() >= 31;

            if (packedFormat) {
                // Packed entries are written as their leading int followed by the id, and
                // old-format entries as the id alone. Object arrays always return -1.
                for (int index = input.readInt(); index > 0; index = input.readInt()) {
                    dumper.writeInt(index);
                    dumper.writeId(input.readId());
                }
            } else {
                while (input.readBoolean()) {
                    dumper.writeId( input.readId());
                }
            }
            return -1;
        } else {
            return super.dump(dumper, minLength, id);
        }
    }

    @Override
    protected void read(Snapshot snapshot, ElementVisitor visitor, boolean fullRead) throws IOException {

        if (getObjectType() == ObjectType.OBJECT_ARRAY) {
            boolean packedFormat = input.getSnapshot().getVersion() >= 31;

            if (packedFormat) {
                elementCount = input.readInt();
            } else {
                elementCount = -1;
            }

            loaded = false;
            position = input.getPosition();
            count = 0;
            // With a visitor or a full read, every entry is consumed. Otherwise at most 1000
            // entries are counted, so count never exceeds 1000 on that path.
            if (visitor != null || fullRead) {
                if (visitor != null) {
                    visitor.begin(this, -1);
                }
                while (packedFormat && input.readInt() > 0 || !packedFormat && input.readBoolean()) {
                    count++;
                    if (visitor != null) {
                        visitor.visitReference(this, input.readId(), false, -1);
                    } else {
                        input.skipBytes(input.getIdSize());
                    }
                }
            } else {
                while ((packedFormat && input.readInt() > 0 || !packedFormat && input.readBoolean()) && count < 1000) {
                    count++;
                    input.skipBytes(input.getIdSize());
                }
            }
        } else {
            // Before version 41, non-object arrays carry their own id size. A value of zero or
            // less keeps the current id size.
            if (snapshot.getVersion() < 41) {
                int readIdSize = input.readInt();
                if (readIdSize > 0) {
                    idSize = readIdSize;
                }
            }
            super.read(snapshot, visitor, fullRead);
        }
    }
    
    
    @Override
    public int getLength() {
      // For object arrays the length is the header value, which is -1 for dumps older than version
      // 31.
      if ( objectType == ObjectType.OBJECT_ARRAY ) {
          return elementCount;
      } else {
          return super.getLength();
      }
    }
}

/*
 * Reads the field data of an instance record. The data is a run of entries, each a size byte
 * followed by a short field index into the class's instance field list. A size of zero or less
 * ends the run. visit walks the entries once and passes references and primitive fields to an
 * optional visitor. loadValues reads the entries into the values list, indexed by field. From
 * format version 20, an entry whose size or index does not fit is skipped by its size byte; older
 * formats rethrow an unknown index.
 */
package com.zendeno.core.heapdump2;

import com.zendeno.core.heapdump.ElementVisitor;
import com.zendeno.core.heapdump.Snapshot;
import com.zendeno.core.heapdump.io.SnapshotInput;
import com.zendeno.core.calltree2.LazyInstance;
import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.FieldValue;

import java.io.IOException;
import java.util.ArrayList;

public class InstanceFieldReader extends LazyInstance
{
  public InstanceFieldReader()
  {
    super(null, null);
  } 
    
    @Override
    protected void visit(ElementVisitor visitor) throws IOException {
        // Resets the loaded flag and records where the field data starts, before any entry is
        // consumed.
        loaded = false;
        position = input.getPosition();
        ClassInfo classInfo = getClassInfo();
        ArrayList<FieldValue> fields = classInfo.getInstanceFields();
        if (visitor != null) {
          visitor.begin(this, -2);
        }

        // format differs for different versions
        boolean packedFormat = input.getSnapshot().getVersion() >= 20;

        // The loop stops on a size byte of zero or less.
        for (byte fieldSize = input.readByte();
             fieldSize > 0;
             fieldSize = input.readByte()) {
            
            short index = input.readShort();
            try {
                FieldValue field = (FieldValue) fields.get(index);
                if (packedFormat)
                {
                    // In the packed format, an entry whose size differs from the field's size at
                    // the current id size is skipped whole. This keeps the input lined up on the
                    // next entry.
                    if (field.getSize(input.getIdSize()) != fieldSize)
                    {
                        if (Snapshot.DEBUG)
                        {
                            System.err.println("error reading item 3: class: " + classInfo.getName() + ", index: " + index + ", count: " + fields.size() + ", size: " + fieldSize + ", position: " + input.getPosition());
                            System.err.println(field);
                        }
                        input.skipBytes(fieldSize);
                        continue;
                    }
                }
                if (visitor == null) {
                    // Without a visitor the value is only skipped, which still moves the input
                    // past it.
                    field.skip(input);
                } else {
                  if (field.isReference()) {
                      long oid = input.readId();
                      int instanceIndex = classInfo.getReferenceIndex(index);
                      // references without an index are not passed to the visitor
                      if (instanceIndex != -1) {
                        // The referent flag is true only when the field is a referent and the
                        // snapshot treats the class as a reference class.
                        visitor.visitReference(this, oid, (field.isReferent()) && (input.getSnapshot().isReferenceClass(classInfo.getClassId())), instanceIndex);
                      }
                  } else {
                      visitor.visitField(this, input, field, index);
                  }
                } 
            }
            catch (IndexOutOfBoundsException e)
            {
                // In the packed format, an index beyond the field list is tolerated by skipping
                // the entry's bytes; for example, index 9 in a class with 5 fields. Older formats
                // rethrow the exception.
                if (packedFormat)
                {
                    if (Snapshot.DEBUG)
                    {
                        System.err.println("error reading item: class: " + classInfo.getName() + ", index: " + index + ", count: " + fields.size() + ", size: " + fieldSize + ", position: " + input.getPosition());
                    }
                    input.skipBytes(fieldSize);
                }
                else
                {
                    throw e;
                }
            } catch (RuntimeException e) {
                // Any other runtime failure prints the class and index before it is rethrown.
                System.err.println("class: " + classInfo.getName() + " index: " + index);
                throw e;
            }
        }
    }

    @Override
    protected void loadValues(SnapshotInput instInput, int idSize) throws IOException {
        ArrayList<FieldValue> fields = getClassInfo().getInstanceFields();

        // format differs for different versions
        boolean packedFormat = input.getSnapshot().getVersion() >= 20;

        for (byte fieldSize = input.readByte();
             fieldSize > 0;
             fieldSize = input.readByte()) {

            short index = input.readShort();
            try {
                FieldValue field = (FieldValue) fields.get(index);
                if (packedFormat)  {
                    if (field.getSize(input.getIdSize()) != fieldSize) {
                        if (Snapshot.DEBUG) {
                            System.err.println("error reading item 4: class: " + getClassInfo().getName() + ", index: " + index + ", count: " + fields.size() +
                                    ", size: " + fieldSize + ", position: " + input.getPosition());
                            System.err.println(field);
                        }
                        input.skipBytes(fieldSize);
                        continue;
                    }
                }
                // values is padded with Long 0 up to the index. If field index 5 arrives first on
                // an empty list, six zeros are added and then slot 5 is overwritten.
                for (int size = values.size(); size < index + 1; size++) {
                    values.add(Long.valueOf(0L));
                }
                values.set(index, field.readValue(instInput));
            }
            catch (IndexOutOfBoundsException e)
            {
                if (packedFormat) {
                    if (Snapshot.DEBUG) {
                        System.err.println("error reading item 2: class: " + getClassInfo().getName() + ", index: " + index + ", count: " + fields.size());
                    }
                    input.skipBytes(fieldSize);
                } else {
                    throw e;
                }
            }
        }

        // Pads values to the full instance field count, so fields missing from the record read as
        // 0L.
        for (int size = values.size(); size < getClassInfo().getInstanceFields().size(); size++) {
            values.add(Long.valueOf(0L));
        }
    }
}

/*
 * Reads an instance record and passes its field values to an ElementVisitor using its class's
 * field layout. read handles the header and, in FULL mode, resolves the class and takes its object
 * size; visit and readValues then read values in the order of the class's instance field list.
 */
package com.zendeno.core.heapdump.hprof.dump;

import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.FieldValue;
import com.zendeno.core.calltree2.InstanceObject;
import com.zendeno.core.heapdump.AbstractRecordReader;
import com.zendeno.core.heapdump.ElementVisitor;
import com.zendeno.core.heapdump.Snapshot;
import com.zendeno.core.heapdump.hprof.HprofSnapshot;
import com.zendeno.core.heapdump.io.SnapshotInput;
import com.zendeno.core.util.collection.map.CacheMap;

import java.io.IOException;
import java.util.ArrayList;

public class InstanceDump extends InstanceObject
{
   public InstanceDump(CacheMap<ClassInfo> cacheMap)
   {
      super(cacheMap, null);
   }

   public InstanceDump()
   {
      this(null);
   }

   @Override
   public void read(Snapshot snapshot, Snapshot.SnapshotListener snapshotListener, ElementVisitor elementVisitor, boolean wantSize, AbstractRecordReader.TypeInfo typeInfo) throws IOException
   {
      input = snapshot.getInput();
      if (snapshotListener.isDetailed())
         key = input.readId();
      else
         input.skipBytes(input.getIdSize());

      input.skipBytes(4); // serial number

      if (snapshotListener == Snapshot.SnapshotListener.FULL)
      {
         classRef = snapshot.resolveClassId(input.readId());
         // Shallow size comes from the resolved class, so it is only set in FULL mode.
         size = getClassInfo().getObjectSize();
      }
      else
      {
         input.skipBytes(input.getIdSize());
      }

      visit(elementVisitor);
   }

   @Override
   public ClassInfo getClassInfo()
   {
      ClassInfo result = super.getClassInfo();
      // Falls back to the snapshot's default class when no class has been resolved.
      return result != null ? result : ((HprofSnapshot)input.getSnapshot()).getDefaultClass();
   }

   @Override
   protected void visit(ElementVisitor elementVisitor) throws IOException
   {
      resolved = false;
      position = input.getPosition();

      // The int ahead of the field data is its byte count, which lets the values be skipped
      // without any class layout.
      if (elementVisitor == null)
      {
         int n = input.readInt();
         input.skipBytes(n);
      }
      else
      {
         // Uses super.getClassInfo so the default-class fallback is not used for parsing; with no
         // class the values are skipped and the object reports no references.
         ClassInfo dump = super.getClassInfo();
         if (dump == null)
         {
            int n = input.readInt();
            input.skipBytes(n);
            elementVisitor.startObject(this, 0);
         }
         else
         {
            input.skipBytes(4);
            elementVisitor.startObject(this, dump.getReferenceCount());
            ArrayList<FieldValue> fields = dump.getInstanceFields();
            for (int idx = 0; idx < fields.size(); ++idx)
            {
               FieldValue field = fields.get(idx);
               // A reference is flagged as referent only when the field is the referent and the
               // snapshot treats the class key as a reference type.
               if(field.isReference())
                  elementVisitor.visitReference(this, input.readId(), field.isReferent() && input.getSnapshot().isReferenceType(dump.getKey()), -1);
               else
                  elementVisitor.visitField(this, input, field, idx);
            }
         }
      }
   }

   @Override
   protected void readValues(SnapshotInput snapStream, int depth) throws IOException
   {
      // Skips the byte count; values are then read field by field from snapStream.
      input.skipBytes(4);

      ClassInfo dump = getClassInfo();
      for (FieldValue field : dump.getInstanceFields())
         values.add(field.readValue(snapStream));
   }
}

/*
 * Parses a class dump record into the ClassDump that its class id resolves to. read walks the
 * header, saves the offset of the section after it, then either fills the ClassDump's static and
 * instance field lists through readFields or hands the object to a visitor. readValues later
 * rereads from that offset and depends on the static field list readFields built, in the same
 * order.
 */
package com.zendeno.core.heapdump.hprof.dump;

import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.FieldTable;
import com.zendeno.core.calltree2.FieldValue;
import com.zendeno.core.calltree2.ObjectBase;
import com.zendeno.core.calltree2.StaticField;
import com.zendeno.core.heapdump.AbstractRecordReader;
import com.zendeno.core.heapdump.ElementVisitor;
import com.zendeno.core.heapdump.Snapshot;
import com.zendeno.core.heapdump.hprof.HprofSnapshot;
import com.zendeno.core.heapdump.hprof.HprofUtil;
import com.zendeno.core.heapdump.io.SnapshotInput;
import com.zendeno.core.util.collection.map.CacheMap;

import java.io.IOException;
import java.util.ArrayList;

public class ClassDumpReader
        extends ObjectBase
{
   public ClassDumpReader(CacheMap<ClassInfo> cacheMap)
   {
      super(cacheMap);
      fieldTable = new FieldTable();
   }

   public ClassDumpReader()
   {
      this(null);
   }


   @Override
   public void read(Snapshot snapshot, Snapshot.SnapshotListener snapshotListener, ElementVisitor elementVisitor, boolean wantSize, AbstractRecordReader.TypeInfo typeInfo) throws IOException
   {
      input = snapshot.getInput();
      if (snapshotListener.isDetailed())
      {
         // The class id is resolved through the snapshot and the result also serves as this
         // object's key.
         classRef = snapshot.resolveClassId(input.readId());
         key = classRef;
      }
      else
         input.skipBytes(snapshot.getIdentifierSize());
      input.skipBytes(4);

      if (snapshotListener.isDetailed())
      {
         // Super class id and field table are parsed only in detailed mode; otherwise both are
         // skipped so the stream position stays correct.
         getClassDump().setSuperClassId(input.readId());
         fieldTable.read(input);
      }
      else
      {
         input.skipBytes(input.getIdSize());
         fieldTable.skip(input);
      }

      // Skips four more ids plus one int to reach the section whose offset position records.
      input.skipBytes(input.getIdSize() * 4 + 4);

      position = input.getPosition();
      resolved = false;

      if (elementVisitor == null)
         readFields((HprofSnapshot)snapshot);
      else
         visit(elementVisitor);

      // Shallow size is a fixed 320 for every class record.
      size = 320;
   }

   public ClassDump getClassDump()
   {
      return (ClassDump)super.getClassInfo();
   }

   /**
    * Each entry is a size-byte key, a type byte and a value whose length HprofUtil.valueSize
    * derives from that type; e.g. size 2 skips a two-byte key per entry.
    */
   private void skipValues(int size) throws IOException
   {
      int n = input.readUnsignedShort();
      for (int i = 0; i < n; i++)
      {
         input.skipBytes(size);
         int type = input.readUnsignedByte();
         input.skipBytes(HprofUtil.valueSize(type, input));
      }
   }

   private void readFields(HprofSnapshot hpd) throws IOException
   {
      // Entries of the first section carry a two-byte key and are only skipped here.
      skipValues(2);
      ClassDump dump = getClassDump();
      // A missing or already complete ClassDump is not rebuilt: static entries are skipped, and so
      // is each instance field descriptor of one id plus one type byte.
      if ((dump == null) || dump.isComplete())
      {
         skipValues(input.getIdSize());
         int n = input.readUnsignedShort();
         input.skipBytes(n * (input.getIdSize() + 1));
      }
      else
      {
         String className = dump.getName();

         int n = input.readUnsignedShort();
         ArrayList<FieldValue> staticValues = new ArrayList<>(n);
         for (int i = 0; i < n; i++)
         {
            // Names pass through the snapshot's name mapper, with the boolean telling static from
            // instance fields.
            String name = hpd.getNameMapper().mapFieldName(className, true, hpd.lookupString(input.readId()));
            int type = input.readUnsignedByte();
            FieldValue value = new FieldValue(dump, name, type);
            // Static entries carry a value, read into the FieldValue; instance descriptors below
            // carry only name and type.
            value.readStaticValue(input);
            staticValues.add(value);
         }

         n = input.readUnsignedShort();
         ArrayList<FieldValue> instanceFields = new ArrayList<>(n);
         for (int i = 0; i < n; i++)
         {
            String name = hpd.getNameMapper().mapFieldName(className, false, hpd.lookupString(input.readId()));
            int type = input.readUnsignedByte();
            instanceFields.add(new FieldValue(dump, name, type));
         }
         dump.initialize(staticValues, instanceFields, hpd.getNameMapper().mapClassName(className));
      }
   }

   @Override
   protected void readValues(SnapshotInput snapStream, int depth) throws IOException
   {
      // Both lists are cleared first so repeated calls do not accumulate entries.
      values.clear();
      staticFields.clear();
      int n = input.readUnsignedShort();
      for (int i = 0; i < n; i++)
      {
         input.skipBytes(2);
         int type = input.readUnsignedByte();
         if (type == 2) // object type
         {
            // Only object-typed entries of the first section are kept, as StaticField references;
            // other values are skipped by type.
            StaticField entry = new StaticField(input.readId());
            staticFields.add(entry);
         }
         else
            input.skipBytes(HprofUtil.valueSize(type, input));
      }
      ClassDump dump = getClassDump();
      n = input.readUnsignedShort();
      for (int i = 0; i < n; i++)
      {
         input.skipBytes(input.getIdSize() + 1);
         // Values are matched to the ClassDump's static fields by index, so readFields must have
         // built that list in record order.
         FieldValue field = dump.getStaticFields().get(i);
         values.add(field.readValue(input));
      }
      n = input.readUnsignedShort();
      // Instance field descriptors hold no values and are skipped.
      input.skipBytes(n * (input.getIdSize() + 1));
   }

   @Override
   public ClassInfo getClassInfo()
   {
      return getClassDump();
   }

}

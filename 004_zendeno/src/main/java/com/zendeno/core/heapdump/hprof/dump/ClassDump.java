/*
 * Holds class metadata built from a snapshot record, from a bare name and id, by copying another
 * ClassInfo, or from the form that write produces. Each constructor except the copying one calls
 * initKey after name and id are set, because the key is built from both. initialize fills the
 * field lists once; the DataInput constructor marks the class initialized itself.
 */
package com.zendeno.core.heapdump.hprof.dump;

import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.ClassKey;
import com.zendeno.core.calltree2.FieldValue;
import com.zendeno.core.heapdump.hprof.HprofSnapshot;
import com.zendeno.core.heapdump.io.SnapshotInput;
import com.zendeno.core.util.collection.map.CacheMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class ClassDump extends ClassInfo
{
   private int instanceSize;

   public ClassDump(HprofSnapshot snapshot, CacheMap<ClassInfo> cacheMap) throws IOException
   {
      super(cacheMap);
      SnapshotInput input = snapshot.getInput();
      // The record starts with an int kept as instanceSize, then the class id, four skipped bytes
      // and the id of the name string.
      instanceSize = input.readInt();
      id = input.readId();
      input.skipBytes(4);
      setName(toClassName(snapshot.lookupString(input.readId())));
      // Array names become descriptors, e.g. "int[][]" becomes "[[I" and "java.lang.String[]"
      // becomes "[Ljava.lang.String".
      if (getName().endsWith("[]"))
         setName(toDescriptor(getName()));
      initKey();
   }

   public ClassDump(CacheMap<ClassInfo> cacheMap, String className, long id)
   {
      super(cacheMap);
      setName(className);
      this.id = id;
      initKey();
      // Classes made from just a name and id get a fixed size of 24.
      setSize(24);
   }

   private void initKey()
   {
      key = new ClassKey(getKeyName(), id);
   }

   /**
    * Strips each trailing "[]" while counting dimensions, maps a primitive name to its one-letter
    * code or prefixes "L", then adds one "[" per dimension.
    */
   private static String toDescriptor(String className)
   {
      int dim = 0;
      while (className.endsWith("[]"))
      {
         className = className.substring(0, className.length() - 2);
         dim++;
      }
      
      switch (className)
      {
         case "boolean":
            className = "Z";
            break;
         case "char":
            className = "C";
            break;
         case "float":
            className = "F";
            break;
         case "double":
            className = "D";
            break;
         case "byte":
            className = "B";
            break;
         case "short":
            className = "S";
            break;
         case "int":
            className = "I";
            break;
         case "long":
            className = "J";
            break;
         default:
            className = "L" + className;
            break;
      }

      for(int i = 0; i < dim; ++i) {
         className = "[" + className;
      }

      return className;
   }

   public ClassDump(ClassInfo source)
   {
      super(source);
   }

   public ClassDump(DataInput dataInput, CacheMap<ClassInfo> cacheMap)  throws IOException
   {
      super(cacheMap);
      // Fields are read in the exact order write emits them: id, name, static fields, instance
      // fields, super class id.
      id = dataInput.readLong();
      setName(dataInput.readUTF());
      initKey();
      int length = dataInput.readInt();
      staticFields = new ArrayList<>(length);
      for (int i = 0; i < length; i++)
         staticFields.add(new FieldValue(this, dataInput));
      length = dataInput.readInt();
      instanceFields = new ArrayList<>(length);
      for (int i = 0; i < length; i++)
         instanceFields.add(new FieldValue(this, dataInput));
      setSuperClassId(dataInput.readLong());
      // Marked initialized so a later initialize call leaves the deserialized lists untouched.
      initialized = true;
   }

   public void initialize(ArrayList<FieldValue> staticFields, ArrayList<FieldValue> instanceFields, String name)
   {
      // Only the first call takes effect; later calls with other lists or a name are ignored.
      if (!initialized)
      {
         this.staticFields = staticFields;
         this.instanceFields = instanceFields;
         setName(name);
         initialized = true;
      }
   }

   public void write(DataOutput dataOutput) throws IOException
   {
      dataOutput.writeLong(id);
      dataOutput.writeUTF(getName());
      writeList(dataOutput, staticFields);
      writeList(dataOutput, instanceFields);
      // A missing super class is written as 0, so reading it back yields 0 rather than null.
      Long superClass = getSuperClassId();
      if (superClass == null)
         dataOutput.writeLong(0);
      else
         dataOutput.writeLong(superClass);
   }

   private static void writeList(DataOutput dataOutput, ArrayList<FieldValue> list) throws IOException
   {
      // A null list is written as count 0 and reads back as an empty list.
      if (list == null)
         dataOutput.writeInt(0);
      else
      {
         dataOutput.writeInt(list.size());
         for (FieldValue field : list)
            field.write(dataOutput);
      }
   }

   public int getInstanceSize() {
      return instanceSize;
   }
}

/*
 * Builds HeapThread entries from thread objects in an HprofSnapshot. readThread finds the name,
 * group and threadStatus fields declared by java.lang.Thread, registers a HeapThread under its id
 * in the snapshot's thread map and returns the state derived from the status. Group names are
 * resolved through ThreadGroup objects and cached by group id for the reader's lifetime. Thread
 * names come from the snapshot's string cache or from an array's values.
 */
package com.zendeno.core.heapdump.hprof.dump;

import com.zendeno.core.calltree2.ArrayObject;
import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.FieldValue;
import com.zendeno.core.calltree2.HeapObject;
import com.zendeno.core.calltree2.HeapThread;
import com.zendeno.core.calltree2.InstanceObject;
import com.zendeno.core.calltree2.ThreadState;
import com.zendeno.core.heapdump.hprof.HprofSnapshot;
import com.zendeno.core.util.collection.map.IntObjectHashMap;
import com.zendeno.core.util.collection.map.IntObjectMap;

import java.io.IOException;

public class ThreadReader
{
   private static final String UNKNOWN_GROUP = "<unknown group>";
   private final HprofSnapshot heap;
   /**
    * Resolved group names keyed by group id; fallback names are stored too, so an unresolved group
    * is not looked up again.
    */
   private IntObjectMap<String> groupNames = new IntObjectHashMap<>();

   public ThreadReader(HprofSnapshot heap)
   {
      this.heap = heap;
   }

   public ThreadState readThread(int nameObj, long threadObj) throws IOException
   {
      int threadNameFieldIdx = -1;
      int threadStatusFieldIdx = -1;
      int threadGroupFieldIdx = -1;

      HeapObject object = heap.getObject(nameObj, true);
      if (object.getClassInfo() != null)
      {
         // Field positions are used as indexes into getValues, so values must be ordered like
         // getInstanceFields; a later field with the same name overrides an earlier one.
         for (int idx = 0; idx < object.getClassInfo().getInstanceFields().size(); ++idx)
         {
            FieldValue field = object.getClassInfo().getInstanceFields().get(idx);
            ClassInfo type = field.getDeclaringClass();
            // Only fields declared by java.lang.Thread count, so a subclass field with the same
            // name is ignored.
            if (type == null || !"java.lang.Thread".equals(type.getName()))
               continue;

            if ("name".equals(field.getName()))
               threadNameFieldIdx = idx;
            else
            if ("group".equals(field.getName()))
               threadGroupFieldIdx = idx;
            else
            if ("threadStatus".equals(field.getName()))
               threadStatusFieldIdx = idx;
         }
      }

      HeapThread thread = new HeapThread(threadObj, resolveThreadName(object, threadNameFieldIdx), resolveGroupName(object, threadGroupFieldIdx));
      // The thread is registered even when the status is missing and null is returned.
      heap.getThreads().put(thread.getThreadId(), thread);

      if (threadStatusFieldIdx > -1)
      {
         Object threadStatus = object.getValues().get(threadStatusFieldIdx);
         // A status that is not an Integer yields null, as does a class without a threadStatus
         // field.
         if (threadStatus instanceof Integer)
            return ThreadState.fromStatus((Integer)threadStatus);
      }

      return null;
   }

   private String resolveGroupName(HeapObject object, int fieldIdx)
   {
      try
      {
         if (fieldIdx <= -1)
            return "";

         Object groupObj = object.getValues().get(fieldIdx);
         if (!(groupObj instanceof Long))
            return "";

         // Ids are narrowed to int for lookups; -1 means no group and gives an empty name.
         int groupId = ((Long)groupObj).intValue();
         if (groupId == -1)
            return "";

         String threadGroupName = groupNames.get(groupId);
         if (threadGroupName != null)
            return threadGroupName;

         // Stays UNKNOWN_GROUP unless a name string is found; the identity comparison below
         // depends on this same constant.
         threadGroupName = UNKNOWN_GROUP;
         boolean systemGroup = false;

         object = heap.getObject(groupId, true);
         if (object instanceof InstanceObject && object.getClassInfo() != null &&
             "java.lang.ThreadGroup".equals(object.getClassInfo().getName()))
         {
            for (int idx = 0; idx < object.getClassInfo().getInstanceFields().size(); ++idx)
            {
               FieldValue field = object.getClassInfo().getInstanceFields().get(idx);
               ClassInfo type = field.getDeclaringClass();
               if (type == null || !"java.lang.ThreadGroup".equals(type.getName()))
                  continue;

               if ("name".equals(field.getName()))
               {
                  Object groupNameObj = object.getValues().get(idx);
                  if (groupNameObj instanceof Long)
                  {
                     int nameId = ((Long)groupNameObj).intValue();
                     if (nameId != -1)
                     {
                        String name = heap.getStringCache().get(nameId);
                        if (name != null && name != "[ERROR]")
                           threadGroupName = name;
                        // The scan ends once a name id other than -1 is found, so a parent field
                        // after it is not checked.
                        break;
                     }
                  }
               }
               else
               if ("parent".equals(field.getName()))
               {
                  Object parentObj = object.getValues().get(idx);
                  // A parent id of -1 marks a top-level group.
                  if (parentObj instanceof Long && ((Long)parentObj).intValue() == -1)
                     systemGroup = true;
               }
            }
         }

         // Named "system" only when the group is top-level and no name was found.
         if (systemGroup && threadGroupName == UNKNOWN_GROUP)
            threadGroupName = "system";
         groupNames.put(groupId, threadGroupName);
         return threadGroupName;
      }
      catch (Throwable t)
      {
         // Errors are printed and yield an empty name, which is not cached.
         t.printStackTrace();
      }
      return "";
   }

   private String resolveThreadName(HeapObject object, int nameValueIdx)
           throws IOException
   {
      try
      {
         if (nameValueIdx <= -1)
            return "<unknown>";

         Object nameObj = object.getValues().get(nameValueIdx);
         if (!(nameObj instanceof Long))
            return "<unknown>";

         int nameValueId = ((Long)nameObj).intValue();
         if (nameValueId == -1)
            return "<unknown>";

         object = heap.getObject(nameValueId, true);
         // Array elements are joined by their string forms, e.g. chars a, b, c give "abc".
         if (object instanceof ArrayObject) // char[] or the like
         {
            StringBuilder sb = new StringBuilder();
            for (Object o : object.getValues())
               sb.append(o);
            return sb.toString();
         }

         if (!(object instanceof InstanceObject))
            return "<unknown>";
         // Only a java.lang.String instance is looked up in the string cache; anything else, or a
         // cache miss, gives "<unknown>".
         if (object.getClassInfo() == null || !"java.lang.String".equals(object.getClassInfo().getName()))
            return "<unknown>";
         String name = heap.getStringCache().get(nameValueId);
         return name != null ? name : "<unknown>";
      }
      catch (Throwable t)
      {
         t.printStackTrace();
      }
      return "<unknown>";
   }
}

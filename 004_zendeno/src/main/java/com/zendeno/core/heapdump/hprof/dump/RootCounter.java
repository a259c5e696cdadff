/*
 * Reads one GC root record: a subtag byte mapped to a RecordTag, the rooted object id, then
 * whatever extra fields that subtag carries. Thread serial and frame number are filled only for
 * the tags that carry them.
 */
package com.zendeno.core.heapdump.hprof.dump;

import com.zendeno.core.calltree2.RecordTag;
import com.zendeno.core.heapdump.ObjectCounter;
import com.zendeno.core.heapdump.Snapshot;
import com.zendeno.core.heapdump.io.SnapshotInput;

import java.io.IOException;

public class RootCounter
        extends ObjectCounter
{
   @Override
   public void read(Snapshot snapshot) throws IOException
   {
      SnapshotInput input = snapshot.getInput();
      tag = toRootType(input.readUnsignedByte());
      objectId = input.readId();
      // Each case must consume exactly its tag's trailing bytes; an unmatched tag throws.
      switch (tag)
      {
         case THREAD_OBJECT:
            threadSerial = input.readInt();
            input.readInt(); // stack trace serial number
            break;
         case JNI_GLOBAL:
            // A JNI global root skips one more id, then falls through to the cases that read
            // nothing more.
            input.skipBytes(input.getIdSize());
         case MONITOR_USED:
         case UNKNOWN:
         case STICKY_CLASS:
            break;

         case JAVA_FRAME:
         case JNI_LOCAL:
            threadSerial = input.readInt();
            frameNumber = input.readInt();
            break;

         case THREAD_BLOCK:
         case NATIVE_STACK:
            threadSerial = input.readInt();
            break;
         default:
            throw new RuntimeException("unknown root type" + tag);
      }
   }

   /**
    * Maps subtags 1 to 8 and 255 one to one; 0x8E is read like a JNI local, with thread serial and
    * frame number, while 0x89 to 0x8D read no extra fields; any other value throws.
    */
   private static RecordTag toRootType(int x)
   {
      switch (x)
      {
         case 1:
            return RecordTag.JNI_GLOBAL;
         case 2:
            return RecordTag.JNI_LOCAL;
         case 3:
            return RecordTag.JAVA_FRAME;
         case 4:
            return RecordTag.NATIVE_STACK;
         case 5:
            return RecordTag.STICKY_CLASS;
         case 6:
            return RecordTag.THREAD_BLOCK;
         case 7:
            return RecordTag.MONITOR_USED;
         case 8:
            return RecordTag.THREAD_OBJECT;
         case 255:
            return RecordTag.UNKNOWN;
         case 0x89: // tags without an own root type
         case 0x8A:
         case 0x8B:
         case 0x8C:
         case 0x8D:
            return RecordTag.UNKNOWN;
         case 0x8E: // handled as JNI local
            return RecordTag.JNI_LOCAL;
         default:
            throw new RuntimeException("root type not found " + x);
      }
   }
}

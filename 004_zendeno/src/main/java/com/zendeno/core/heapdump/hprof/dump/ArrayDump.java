/*
 * Reads one array record from a snapshot stream and later serves its elements back by seeking to a
 * saved offset. read consumes the id and four more bytes, then readContent saves the offset,
 * computes an aligned shallow size and either passes elements to an ElementVisitor or skips them.
 * copyTo, readChars and readBytes reuse that offset and the stored input, so read must have run
 * first. The type field selects the layout: object arrays carry a class id before their elements,
 * primitive arrays a one-byte element type code.
 */
package com.zendeno.core.heapdump.hprof.dump;

import com.zendeno.agent.io.OutputSink;
import com.zendeno.core.calltree2.ArrayObject;
import com.zendeno.core.calltree2.ObjectType;
import com.zendeno.core.heapdump.AbstractRecordReader;
import com.zendeno.core.heapdump.ElementVisitor;
import com.zendeno.core.heapdump.Snapshot;
import com.zendeno.core.heapdump.hprof.HprofUtil;
import com.zendeno.core.heapdump.hprof.types.TypeCodes;
import com.zendeno.core.heapdump.io.SnapshotInput;
import com.zendeno.core.util.io.StreamUtil;

import java.io.IOException;

public class ArrayDump extends ArrayObject
{
   public ArrayDump()
   {
      super(null, null);
      // values are kept by default
      hasValues = true;
   }

   @Override
   public void read(Snapshot snapshot, Snapshot.SnapshotListener snapshotListener, ElementVisitor elementVisitor, boolean wantSize, AbstractRecordReader.TypeInfo typeInfo) throws IOException
   {
      // Kept in a field because the seek-based readers below reuse this input after read returns.
      input = snapshot.getInput();

      if(typeInfo.tag == 195) {
         // values of records with tag 195 are not kept
         hasValues = false;
      }

      // The array id is stored only in detailed mode; otherwise its bytes are skipped so the
      // stream stays on the next field.
      if (snapshotListener.isDetailed())
         key = input.readId();
      else
         input.skipBytes(input.getIdSize());

      input.skipBytes(4); // serial number
      readContent(snapshotListener, elementVisitor);
   }

   protected void readContent(Snapshot.SnapshotListener snapshotListener, ElementVisitor elementVisitor) throws IOException
   {
      resolved = false;
      // position marks the length int, the base from which copyTo, readChars and readBytes compute
      // element offsets.
      position = input.getPosition();
      length = input.readInt();

      // type must already be OBJECT_ARRAY before this call for an object array record; any other
      // value makes the code read a primitive element type byte instead.
      if (type == ObjectType.OBJECT_ARRAY)
      {
         // Four bytes per element plus 8 plus one id; e.g. 3 elements with 8-byte ids give 12 + 8
         // + 8 = 28 before alignment to 8.
         size = HprofUtil.align(4 * length + 8L + input.getIdSize(), 8);
         if (snapshotListener == Snapshot.SnapshotListener.FULL)
         {
            classRef = input.readId();
         }
         else
         {
            input.skipBytes(input.getIdSize());
         }

         if (elementVisitor == null)
            input.skipBytes(input.getIdSize() * length);
         else
         {
            // Each element id is passed on as a reference with the referent flag false.
            elementVisitor.startObject(this, -1);
            for (int i = 0; i < length; i++)
               elementVisitor.visitReference(this, input.readId(), false, -1);
         }
      }
      else
      {
         classRef = 0;
         type = TypeCodes.toObjectType(input.readUnsignedByte());

         // The long cast keeps element size times length from overflowing int; e.g. 10 elements of
         // 4 bytes with 8-byte ids give 40 + 8 + 8 = 56 before alignment.
         size = HprofUtil.align(getElementSize() * (long) length + 8 + input.getIdSize(), 8);

         if (elementVisitor != null)
         {
            elementVisitor.startObject(this, 0);
            // When values are not kept, neither the visitor nor the skip touches element bytes.
            if(hasValues)
               elementVisitor.visitPrimitiveArray(this, input, length);
         }
         else if(hasValues)
            input.skipFully(getElementSize() * (long) length);
      }
   }

   @Override
   public long copyTo(OutputSink buffer, int position, long length) throws IOException
   {
      if (hasValues)
      {
         // Skips the 4-byte length, then the class id or the one-byte type code, then position
         // elements; the position parameter is an element index and shadows the field.
         input.seek(this.position + 4L + (type == ObjectType.OBJECT_ARRAY ? input
               .getIdSize()
               : 1) + position * getElementSize());
         // Copies at most the elements left after position; e.g. a 10-element array asked for 100
         // from index 4 copies and returns 6, while -1 means no values are held.
         long n = Math.min(length, this.length - position);
         StreamUtil.copy(input, buffer, n * getElementSize());
         return n;
      }
      return -1;
   }

   @Override
   public char[] readChars(int startIndex, int index)
   {
      // The second argument is an element count, with -1 meaning everything from startIndex to the
      // end.
      if (index == -1)
      {
         // if no count is given, check if we have values
         if(!hasValues)
            return null;
         // else, take all chars
         index = length - startIndex;
      }

      char[] result = new char[index];
      input.seek(position + 4L +
            (type == ObjectType.OBJECT_ARRAY ? input.getIdSize() : 1)
            + startIndex * getElementSize());
      for (int i = 0; i < result.length; i++)
         result[i] = input.readChar();
      return result;
   }

   @Override
   public byte[] readBytes(int startIndex, int index)
   {
      if (index == -1)
      {
         // if no count is given, check if we have values
         if(!hasValues)
            return null;
         // else, take all bytes
         index = length - startIndex;
      }

      byte[] result = new byte[index];
      input.seek(position + 4L +
            (type == ObjectType.OBJECT_ARRAY ? input.getIdSize() : 1)
            + startIndex * getElementSize());
      // Fills exactly the requested number of bytes starting at the computed offset.
      input.readFully(result);
      return result;
   }

   @Override
   protected void readValues(SnapshotInput snapStream, int depth) throws IOException
   {
      // Reads from the input field; snapStream is only passed on to readArrayValues.
      length = input.readInt();
      if (type == ObjectType.OBJECT_ARRAY)
         classRef = input.readId();
      else
      {
         classRef = 0;
         type = TypeCodes.toObjectType(input.readUnsignedByte());
      }
      if(hasValues) {
         // readArrayValues may store fewer than length elements; the rest are skipped so the
         // stream ends past this record.
         int readSize = readArrayValues(snapStream, values, type, length);
         if(length > readSize)
            input.skipFully(getElementSize() * (long)(length - readSize));
      }
   }

   @Override
   public boolean isFixedSize()
   {
      return false;
   }
}

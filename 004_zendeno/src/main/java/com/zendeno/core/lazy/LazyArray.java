/*
 * Reads one array record from a snapshot stream lazily. read parses the identity and size fields,
 * then readHeader records where the element data starts and either passes the elements to a
 * recorder or skips them. writeTo, readBytes and readChars later seek back to dataOffset to reach
 * the element bytes on demand. For primitive arrays at most 10000 elements are ever read, while
 * object arrays use the full count.
 */
package com.zendeno.core.lazy;

import com.zendeno.agent.io.Sink;
import com.zendeno.core.calltree2.ArrayBase;
import com.zendeno.core.calltree2.ObjectType;
import com.zendeno.core.heapdump.AbstractRecordReader;
import com.zendeno.core.heapdump.ElementVisitor;
import com.zendeno.core.heapdump.Snapshot;
import com.zendeno.core.heapdump.Snapshot.SnapshotListener;
import com.zendeno.core.heapdump.io.SnapshotInput;
import com.zendeno.core.util.stream.StreamUtil;

import java.io.IOException;

public class LazyArray extends ArrayBase
{
    //~ Constructors -----------------------------------------------------------------------------------------------------------------------

    public LazyArray()
    {
        super(null, null);
    }

    //~ Methods ----------------------------------------------------------------------------------------------------------------------------

    @Override
    public void read(
        Snapshot oracle, SnapshotListener listener, ElementVisitor recorder, boolean eagerEvaluation, AbstractRecordReader.TypeInfo type)
        throws IOException
    {
        // Set first, because readHeader and elementSize depend on the component type.
        this.setType(type.type);

        this.input = oracle.openInput();

        this.address = oracle.readAddress(input.getIdSize());
        this.classId = input.readId();

        if (oracle.getFormatVersion() >= 41)
        {
            if (oracle.hasName())
            {
                this.name = oracle.readName(input.getIdSize());
            }

            // From format 41 on, the shallow size is stored in 4-byte units, so a stored 6 becomes
            // 24. The name and retained size appear only when the snapshot flags say so.
            this.shallowSize = input.readInt() << 2;

            if (oracle.hasRetainedSize())
            {
                this.retainedSize = input.readInt();
            }
        }
        else
        {
            // Older formats always store the name, shallow size and retained size, with the
            // shallow size in bytes.
            this.name = oracle.readName(input.getIdSize());
            this.shallowSize = input.readInt();
            this.retainedSize = input.readInt();
        }

        readHeader(oracle, recorder, eagerEvaluation);
    }

    @Override
    protected void readElements(SnapshotInput input, int size) throws IOException
    {
        ObjectType componentType = getType();

        // Object arrays always carry values; primitive arrays are preceded by a flag byte that
        // says whether they do.
        this.hasValues = true;

        if (componentType != ObjectType.OBJECT_ARRAY)
        {
            hasValues = input.readBoolean();
        }

        this.count = input.readInt();
        if (hasValues)
        {
            // A primitive array of 25000 elements loads only its first 10000, while an object
            // array loads every element.
            loadElements(input, elements, componentType, (count > 10000 && componentType != ObjectType.OBJECT_ARRAY) ? 10000 : count);
        }
    }

    @Override
    public long writeTo(Sink sink, int offset, long maxLength) throws IOException
    {
        if (this.hasValues)
        {
            // The element bytes start after the 4-byte count and, for primitive arrays, the 1-byte
            // flag. With elementSize() of 4 and offset 3, a primitive array seeks to dataOffset +
            // 4 + 1 + 12 = dataOffset + 17.
            input.seek(dataOffset + 4 + (type == ObjectType.OBJECT_ARRAY ? 0 : 1) + offset * elementSize());

            long n = availableCount(offset, maxLength);
            StreamUtil.copy(input, sink, elementSize() * n);
            return n;
        }
        else
        {
            // Returns -1 to show there are no stored values to write.
            return -1;
        }
    }

    public long availableCount(int offset, long maxCount)
    {
        int maxLength = count;

        if (maxLength > 10000 && type != ObjectType.OBJECT_ARRAY)
        {
            maxLength = 10000;
        }

        // For a primitive array of 25000 elements, offset 9990 and maxCount 100, the cap of 10000
        // leaves min(100, 10) = 10. An offset past the end gives 0 rather than a negative count.
        return Math.max(0, Math.min(maxCount, maxLength - offset));
    }

    @Override
    public byte[] readBytes(int offset, int length)
    {
        if (length == -1)
        {
            // A length of -1 means read to the end of the available elements, and it yields null
            // when the array stored no values. Any other length is used as given.
            if (!hasValues)
            {
                return null;
            }

            length = (int) availableCount(offset, Long.MAX_VALUE);
        }

        byte[] result = new byte[length];
        input.seek(dataOffset + 4 + (type == ObjectType.OBJECT_ARRAY ? 0 : 1) + offset * elementSize());
        input.readFully(result);
        return result;
    }

    @Override
    public char[] readChars(int offset, int length)
    {
        if (length == -1)
        {
            if (!hasValues)
            {
                return null;
            }

            length = (int) availableCount(offset, Long.MAX_VALUE);
        }

        char[] result = new char[length];
        input.seek(dataOffset + 4 + (type == ObjectType.OBJECT_ARRAY ? 0 : 1) + offset * elementSize());

        // Each char is read separately through the input rather than copied as a block.
        for (int i = 0; i < result.length; i++)
        {
            result[i] = input.readChar();
        }

        return result;
    }

    // reads the array header and passes the elements to the recorder, or skips them if there is none
    protected void readHeader(Snapshot oracle, ElementVisitor recorder, boolean eagerEvaluation)
        throws IOException
    {
        this.skipped = false;
        // Taken before the flag byte and count, which is why the readers add 4 + 1 bytes for
        // primitive arrays.
        this.dataOffset = input.position();

        ObjectType componentType = getType();
        hasValues = true;

        if (componentType != ObjectType.OBJECT_ARRAY)
        {
            hasValues = input.readBoolean();
        }

        count = input.readInt();

        if (hasValues)
        {
            int maxLength = count;

            if (maxLength > 10000 && componentType != ObjectType.OBJECT_ARRAY)
            {
                maxLength = 10000;
            }

            // An object array reports each element id one at a time, with -1 as the last argument.
            // A primitive array hands the recorder the stream itself and the capped length.
            if (recorder != null && componentType == ObjectType.OBJECT_ARRAY)
            {
                recorder.start( this, maxLength);

                for (int index = 0; index < maxLength; ++index)
                {
                    int referenceId = input.readId();
                    recorder.element( this, referenceId, false, -1);
                }
            }
            else if (recorder != null)
            {
                recorder.start( this, 0);
                recorder.values( this, input, maxLength);
            }
            else
            {
                // With no recorder, the element bytes are skipped so the stream ends after this
                // record.
                input.skipBytes( maxLength * elementSize());
            }
        }
        else if (recorder != null)
        {
            // An array without values still starts the recorder, with zero elements.
            recorder.start( this, 0);
        }
    }
}

/*
 * Wraps one array's data from an ObjectInfo in an ArrayBase without reading its body from a
 * stream. The protected constructor copies the identity and size fields from the info. One public
 * constructor then asks the Snapshot to scan the array's references into a bounded list. The other
 * takes the element count from the info and marks the array loaded or skipped according to the
 * eager flag. The stream-based read and write methods all throw, so callers can use only the
 * copied fields and the collected elements.
 */
package com.zendeno.core.array;

import com.zendeno.agent.io.Sink;
import com.zendeno.core.calltree2.ArrayBase;
import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.ObjectType;
import com.zendeno.core.heapdump.AbstractRecordReader;
import com.zendeno.core.heapdump.ElementVisitor;
import com.zendeno.core.heapdump.Snapshot;
import com.zendeno.core.heapdump.Snapshot.SnapshotListener;
import com.zendeno.core.heapdump.io.SnapshotInput;
import com.zendeno.core.heapdump.graph.ObjectInfo;
import com.zendeno.core.heapdump.graph.ReferenceVisitor;
import com.zendeno.core.util.collection.BoundedList;
import com.zendeno.core.util.intset.cache.CacheMap;

import java.io.IOException;

public class ArrayElements extends ArrayBase
{
    //~ Constructors -----------------------------------------------------------------------------------------------------------------------

    protected ArrayElements(CacheMap<ClassInfo> factory, ObjectInfo info)
    {
        super(factory, null);

        // An info without class info gets address 0 instead of causing a NullPointerException.
        this.address = info.getClassInfo() == null ? 0 : info.getClassInfo().getAddress();
        this.type = info.getType();
        this.shallowSize = info.getShallowSize();
        this.retainedSize = info.getRetainedSize();
        this.name = info.getName();
        this.classId = info.getClassId();

        setValues(info.getValues());
    }

    public ArrayElements(CacheMap<ClassInfo> factory, ObjectInfo info, Snapshot oracle) throws IOException
    {
        this(factory, info);

        // Caps the collected ids at 10000; the visitor's add throws BoundedList.CapacityException
        // once the cap is passed.
        this.elements = new BoundedList<>(10000);

        try
        {
            // The scan starts at the array's offset in the snapshot and calls the visitor once per
            // reference; returning true from visit lets the scan go on.
            oracle.scanElements( info.getOffset(),
                                 new ReferenceVisitor()
                                 {
                    @Override
                    public boolean visit( int id, int unused, boolean unused2) throws IOException
                    {
                        elements.add( Long.valueOf(id) );

                        return true;
                    }
                });
        }
        catch( BoundedList.CapacityException ce)
        {
            ((BoundedList) elements).truncate(0);
            // On overflow the collected ids are dropped and the single marker string takes their
            // place, so count becomes 1 and hasElements still reports true.
            elements.add("more elements");
        }

        this.count = elements.size();
        // Marked skipped and not loaded even when the scan succeeded, because the elements come
        // from the scan and not from a stream read.
        this.skipped = true;
        setLoaded( false);
    }

    public ArrayElements(CacheMap<ClassInfo> factory, ObjectInfo info, boolean eager)
    {
        this(factory, info);

        // Only object arrays take their element count from the info; other types keep the count
        // set by the superclass.
        if (type == ObjectType.OBJECT_ARRAY)
        {
            this.count = info.getElementCount();
        }

        // A primitive array opened without eager loading is only marked skipped, while object
        // arrays and eager loads are flagged as loaded.
        if (!eager && type.isPrimitive())
        {
            skipped = true;
        }
        else
        {
            setLoaded(true);
        }
    }

    //~ Methods ----------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void readElements(SnapshotInput input, int count) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void read( Snapshot oracle, SnapshotListener listener, ElementVisitor visitor, boolean eager, AbstractRecordReader.TypeInfo type) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasElements()
    {
        return (count > 0);
    }

    @Override
    public long writeTo(Sink sink, int offset, long maxLength)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] readBytes(int offset, int length)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public char[] readChars(int offset, int length)
    {
        throw new UnsupportedOperationException();
    }
}

/*
 * Builds a ListBase element list for an object from an ObjectInfo instead of from a record stream.
 * Both constructors copy the identity and size fields through initFrom. The scanning constructor
 * first fills one slot per class field value, then lets the Snapshot scan the object's references
 * into the list. The loaded flag tracks whether any element is present, and hasElements returns
 * it. The stream-based visit and readElements methods throw.
 */
package com.zendeno.core.array;

import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.ElementSource;
import com.zendeno.core.calltree2.FieldValue;
import com.zendeno.core.calltree2.ListBase;
import com.zendeno.core.heapdump.ElementVisitor;
import com.zendeno.core.heapdump.Snapshot;
import com.zendeno.core.heapdump.io.SnapshotInput;
import com.zendeno.core.heapdump.graph.ObjectInfo;
import com.zendeno.core.heapdump.graph.ReferenceVisitor;
import com.zendeno.core.util.intset.cache.CacheMap;

import java.io.IOException;
import java.util.ArrayList;

public class ListedElements extends ListBase
{
    //~ Instance fields --------------------------------------------------------------------------------------------------------------------

    private boolean loaded;

    //~ Constructors -----------------------------------------------------------------------------------------------------------------------

    public ListedElements(CacheMap<ClassInfo> factory, ObjectInfo info)
    {
        super(factory, null);
        initFrom(info);
        // With this constructor, elements count as present only if the info reports a positive
        // element count.
        loaded = info.getElementCount() > 0;
    }

    //~ Methods ----------------------------------------------------------------------------------------------------------------------------

    private void initFrom(ObjectInfo info)
    {
        // Unlike ArrayElements, this needs a non-null class info.
        this.address = info.getClassInfo().getAddress();
        this.type = info.getType();
        this.shallowSize = info.getShallowSize();
        this.retainedSize = info.getRetainedSize();
        this.name = info.getName();
        setValues(info.getValues());

        this.classId = info.getClassId();

        // The scanning constructor later overrides this with setLoaded(false).
        setLoaded(true);
    }

    public ListedElements(CacheMap<ClassInfo> factory, ObjectInfo info, Snapshot snapshot, ElementSource source)
    throws IOException
    {
        super(factory, null);
        initFrom(info);

        // When the class supplies field values, the list is pre-sized with one slot per field, so
        // the scan below can fill slots by index.
        final ArrayList fieldValues = info.getClassInfo().getFieldValues();
        if (fieldValues != null)
        {
            int size = fieldValues.size();
            elements.ensureCapacity(size);

            for (int i = 0; i < size; ++i)
            {
                FieldValue fv = (FieldValue) fieldValues.get(i);

                // An eager field gets the Snapshot.UNKNOWN placeholder. Otherwise the slot gets
                // the source's value at the same index, or null when there is no source.
                if (fv.isEager())
                {
                    elements.add(Snapshot.UNKNOWN);
                }
                else if (source != null)
                {
                    elements.add(source.values().get(i));
                }
                else
                {
                    elements.add(null);
                }
            }
        }

        // Reset so that hasElements is true only if the scan reports at least one reference.
        loaded = false;

        snapshot.scanElements( info.getOffset(), new ReferenceVisitor()
                               {
                @Override
                public boolean visit(int referrer, int index, boolean array) throws IOException
                {
                    if (fieldValues == null)
                    {
                        // With no field layout, references are appended in the order the scan
                        // reports them.
                        elements.add((long) referrer);
                    }
                    else
                    {
                        // With a field layout, the reported index must fall on one of the
                        // pre-filled slots, and the reference replaces whatever placeholder was
                        // there.
                        elements.set(index, (long) referrer);
                    }

                    loaded = true;
                    return true;
                }
        });

        if (source != null)
        {
            // Values are flagged as present only when a source supplied them.
            this.hasValues = true;
        }

        this.skipped = true;
        setLoaded(false);
    }

    @Override
    protected void visit(ElementVisitor visitor) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void readElements(SnapshotInput input, int count) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasElements()
    {
        return loaded;
    }
}

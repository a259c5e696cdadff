/*
 * Provides helpers for heap queries over a Snapshot. createDataSet filters an ObjectSet into a new
 * data set and reports progress as it goes; if nothing passes the filter, it returns an error data
 * set with the given message. The static message helpers build the texts for empty or fully
 * retained results. collectReferenced walks references outward from one id through a stack.
 * DifferenceFilter answers membership for one filter minus another.
 */
package com.zendeno.core.query;

import com.zendeno.core.data.dataset.DataSet;
import com.zendeno.core.data.dataset.ErrorDataSet;
import com.zendeno.core.data.dataset.ObjectDataSet;
import com.zendeno.core.data.progress.ProgressState;
import com.zendeno.core.data.analysis.heap.retention.RetentionKind;
import com.zendeno.core.heapdump.ObjectSet;
import com.zendeno.core.heapdump.Snapshot;
import com.zendeno.core.heapdump.reader.HeapReader;
import com.zendeno.core.heapdump.graph.ReferenceVisitor;
import com.zendeno.core.heapdump.collection.IntStack;
import com.zendeno.core.util.collection.ObjectFilter;
import com.zendeno.core.util.intset.ObjectFilterBase;
import com.zendeno.core.util.intset.ObjectIterator;

import java.io.IOException;

public class HeapQuery
{
    //~ Instance fields --------------------------------------------------------------------------------------------------------------------

    protected final Snapshot   snapshot;
    /**
     * Built over the same snapshot in the constructor.
     */
    protected final HeapReader reader;

    //~ Constructors -----------------------------------------------------------------------------------------------------------------------

    public HeapQuery(Snapshot snapshot)
    {
        this.snapshot = snapshot;
        reader = new HeapReader(snapshot);
    }

    //~ Methods ----------------------------------------------------------------------------------------------------------------------------

    protected DataSet createDataSet(ObjectSet objects, final ObjectFilter filter, final boolean include, String message)
        throws IOException
    {
        ObjectSet set = snapshot.newObjectSet(false);
        int count = objects.size();

        long n = 0;
        for (ObjectIterator it = objects.iterator(); it.hasNext();)
        {
            // Reports progress as a percentage; with 200 objects, the 50th reports 25. An empty
            // set never enters the loop, so the division by count is never reached.
            snapshot.reportProgress(ProgressState.CREATING_DATA_SET, ++n * 100 / count);

            int id = it.next();
            // Ids of -1 are passed over.
            if (id != -1)
            {
                boolean contained = filter.contains(id);
                // With include set, ids in the filter are kept; without it, only ids outside the
                // filter are kept.
                if (include && contained || !include && !contained)
                {
                    set.put(snapshot.objectAt(id), id);
                }
            }
        }

        // An empty result becomes an ErrorDataSet carrying the caller's message rather than an
        // empty data set.
        if (set.isEmpty())
        {
            return new ErrorDataSet(message);
        }

        return new ObjectDataSet(set);
    }

    static String emptyMessage(RetentionKind kind, String types)
    {
        // Any retention kind other than the three handled here throws IllegalArgumentException.
        switch (kind)
        {
            case DIRECT_ALL:       return "There are no objects directly referenced by a " + types + " in this set.";
            case DIRECT_RETAINED:  return "There are no objects directly retained by " + types + "s in this set.";
            case TRANSITIVE_RETAINED: return "There are no objects retained by " + types + "s in this set.";
            default: throw new IllegalArgumentException(kind.toString());
        }
    }

    static String allRetainedMessage(String types)
    {
        return "All objects in this set are retained by " + types + "s.";
    }

    static String retainedHint(Snapshot snapshot, boolean retained)
    {
        // A hint is returned only for retained calculations on a snapshot opened without removing
        // unreferenced objects that still has some; otherwise the result is null.
        if (retained && !snapshot.isRemoveUnreferenced() && snapshot.hasUnreferencedObjects())
        {
            return "You have to select \"Remove unreferenced\" during snapshot opening for retained calculations.";
        }

        return null;
    }

    protected void collectReferenced(final ObjectFilter filter, int id)
        throws IOException
    {
        // Nothing is traversed when the starting id is not included by the filter.
        if (filter.includes(id))
        {
            final IntStack stack = new IntStack();
            stack.push(id);

            ReferenceVisitor visitor = new ReferenceVisitor()
                                       {
                @Override
                public boolean visit(
                    int referrerId, int index, boolean indexed)
                    throws IOException
                {
                    // Negative ids and ids the filter does not include are never pushed, so the
                    // walk only follows objects the filter accepts.
                    if (referrerId >= 0 && filter.includes(referrerId))
                    {
                        stack.push(referrerId);
                    }
                    return true;
                }
            };

            // The walk is depth-first: each popped id has its references visited, and accepted
            // ones are pushed for later.
            while (!stack.isEmpty())
            {
                int i = stack.pop();
                snapshot.visitReferences(i, visitor);
            }
        }
    }

   //~ Inner Classes ----------------------------------------------------------------------------------------------------------------------

    protected static class DifferenceFilter extends ObjectFilterBase implements ObjectFilter
    {
        private final ObjectFilter excluded;
        private final ObjectFilter included;

        public DifferenceFilter(ObjectFilter excluded, ObjectFilter included)
        {
            this.excluded = excluded;
            this.included = included;
        }

        @Override
        public boolean contains(int id)
        {
            // An id matches when the included filter contains it and the excluded filter does not.
            return included.contains(id) && !excluded.contains(id);
        }

        @Override
        public void add(int id)
        {
            // Only membership queries are supported; adding ids and iterating both throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public ObjectIterator iterator()
        {
            throw new UnsupportedOperationException();
        }
    }
}

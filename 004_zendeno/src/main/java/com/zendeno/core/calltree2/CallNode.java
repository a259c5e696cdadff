/*
 * Models one node of a call tree that is identified by a Long key and a short line number and
 * carries a summed long value and an int hit count. Children live in a growable array with an
 * explicit count, and each child added here gets its parent link set. Trees are written and read
 * as a nested byte-coded stream: a node's children come between a leading 1 and a closing 0,
 * followed by the node's own fields. Other trees are folded in by matching children on key and
 * normalized line and then adding their totals. The visitor walk can prune subtrees during
 * traversal, and the predicate-based removal can prune without one.
 */
package com.zendeno.core.calltree2;

import com.zendeno.agent.io.AgentInput;
import com.zendeno.agent.io.AgentOutput;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.model.connection.ModelConnection;
import com.zendeno.core.model.io.OpenOptions;
import com.zendeno.core.util.NodeVisitor;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.core.util.resource.tree.TreeResource;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class CallNode implements Tree
{
    /**
     * Matches nodes whose value and hit count are both zero. Passing it to removeMatching prunes
     * nodes that recorded nothing.
     */
    public static final NodePredicate EMPTY_FILTER = new NodePredicate()
    {
        public boolean test(CallNode node)
        {
            return node.getValue() == 0 && node.getHitCount() == 0;
        }
    };

    /**
     * A shared iterator with no elements, returned by getPayloadIterator. Because it holds no
     * state, one instance can serve every node.
     */
    protected static final Iterator<Payload> EMPTY_ITERATOR = new Iterator()
    {
        public boolean hasNext()
        {
            return false;
        }

        public Payload nextPayload()
        {
            return null;
        }

        public void remove()
        {
        }

        public Object next()
        {
            return nextPayload();
        }
    };

    private static final int DEFAULT_CAPACITY = 10;

    private static final CallNode[] EMPTY_CHILDREN = new CallNode[0];

    /**
     * Unused slots beyond childCount may still hold stale references after clearChildren. Every
     * loop is bounded by childCount, not by the array length.
     */
    private CallNode[] children = EMPTY_CHILDREN;

    private int childCount;

    /**
     * Starts at 0 and is never null after construction, because setKey maps null to 0.
     */
    private Long key = 0L;

    private short lineNumber;

    private long totalValue;

    private int hitCount;

    private CallNode parent;

    public CallNode(final Long key, final short lineNumber)
    {
        setKey(key);
        setLineNumber(lineNumber);
    }

    public void addChild(final CallNode child)
    {
        if (child != null)
        {
            // The array grows before the write so that the post-increment index always fits.
            ensureCapacity(childCount + 1);

            children[childCount++] = child;

            child.parent = this;
        }
    }

    public CallNode getParent()
    {
        return parent;
    }

    /**
     * Matches by identity, not by key. It returns false and changes nothing when the child is
     * absent, and it never changes childCount.
     */
    public boolean replaceChild(final CallNode child, final CallNode loopHead)
    {
        for (int i = 0; i < childCount; i++)
        {
            if (children[i] == child)
            {
                children[i] = loopHead;
                loopHead.parent = this;
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps only the child matching key and line, and drops the other children. Nothing changes
     * and false is returned when no child matches.
     */
    public boolean setSingleChild(final long key, final short lineNumber)
    {
        final CallNode child = findChild(key, lineNumber);
        if (child != null)
        {
            clearChildren();
            addChild(child);
            return true;
        }

        return false;
    }

    protected CallNode findChild(final long key, final short lineNumber)
    {
        for (int i = 0; i < this.childCount; i++)
        {
            if (children[i] != null)
            {
                // getKey() returns a Long, so comparing it with the primitive key unboxes it and
                // compares numbers, not references.
                if (children[i].getLineNumber() == lineNumber && children[i].getKey() == key)
                {
                    return children[i];
                }
            }
        }

        return null;
    }

    public void clearChildren()
    {
        // Only the count is reset. The old references stay in the array until they are overwritten
        // by later addChild calls.
        childCount = 0;
    }

    public boolean firstChildIsSentinel()
    {
        return childCount > 0 && isSentinelNode(children[0]);
    }

    /**
     * Expects the stream to be positioned after this node's own leading 1 byte, just as case 1
     * below consumes that byte before the new child reads. Codes 1 and 2 add a nested node or a
     * sentinel. Other positive codes are skipped, and a 0 or negative code ends the child list,
     * after which this node's fields follow.
     */
    public void readChildren(final AgentInput in, OpenOptions openOptions) throws IOException
    {
        byte code = in.readByte();

        while (code > 0)
        {
            switch (code)
            {
                case 1:
                {
                    // The placeholder key and line are replaced when the child's own readFields
                    // runs at the end of its readChildren.
                    final CallNode callNode = createNode(0L, (short)0);

                    callNode.readChildren(in, openOptions);

                    // The child is attached only after its whole subtree has been read, so its
                    // position keeps the stream order.
                    addChild(callNode);

                    break;
                }

                case 2:
                {
                    addChild(createSentinel());

                    break;
                }

                default:
                    break;
            }


            code = in.readByte();
        }

        readFields(in, openOptions);
    }

    public CallNode createNode(Long key, short lineNumber)
    {
        return new CallNode(key, lineNumber);
    }

    protected CallNode createSentinel()
    {
        return new SentinelNode();
    }

    /**
     * Produces the layout that readChildren consumes: a 1, each child's full encoding in order, a
     * 0, and then the fields. withTime is passed down so that every node in the subtree zeroes or
     * keeps its value in the same way.
     */
    public void writeTo(AgentOutput out, boolean withTime) throws IOException
    {
        // 1 = CallNode
        out.writeByte(1);

        for (int i = 0; i < childCount; i++)
        {
            final CallNode child = children[i];

            child.writeTo(out, withTime);
        }

        // 0 = Ende
        out.writeByte(0);

        writeFields(out, withTime);
    }

    public int getChildCount()
    {
        return childCount;
    }

    public CallNode getChild(int index)
    {
        // Only the upper bound is checked here. A negative index reaches the array access
        // directly.
        if (index >= childCount)
        {
            throw new IndexOutOfBoundsException("size: " + childCount + ", used: " + index);
        }

        return children[index];
    }

    public CallNode findChildByKey(FrameKey frameKey)
    {
        for (int i = 0; i < childCount; i++)
        {
            final CallNode child = children[i];

            // frameKey.getKey() must be non-null, because equals is called on it.
            if (child.getLineNumber() == frameKey.getLineNumber() && frameKey.getKey().equals(child.getKey()))
            {
                return child;
            }
        }

        return null;
    }

    /**
     * Adds up only the direct children, not deeper descendants. For example, children with hit
     * counts 2, 3 and 5 give 10.
     */
    public int sumChildHitCounts()
    {
        int result = 0;
        for (int i = 0; i < childCount; i++)
        {
            result += children[i].getHitCount();
        }
        return result;
    }

    public long sumChildValues()
    {
        long result = 0L;
        for (int i = 0; i < childCount; i++)
        {
            result += children[i].getValue();
        }
        return result;
    }

    public final Iterator<CallNode> childIterator()
    {
        return new ChildIterator();
    }

    public Iterator<Payload> getPayloadIterator()
    {
        return EMPTY_ITERATOR;
    }

    public int getPayloadCount()
    {
        return 0;
    }

    public List<NodeLabel> getLabelList()
    {
        return null;
    }

    public void onChildRemoved(final CallNode callNode)
    {
    }

    public void visit(final TreeVisitor<CallNode> visitor)
    {
        visitSubtree(visitor);
    }

    /**
     * Visits this node and its children.
     *
     * @param visitor the visitor to use.
     * @return <code>true</code> if this node should be removed from the parent.
     */
    protected boolean visitSubtree(final TreeVisitor<CallNode> visitor)
    {
        if (visitor.isDone())
        {
            return false;
        }

        if (!visitor.preVisit(this))
        {
            return false;
        }

        final Iterator<CallNode> childIt = childIterator();

        while (childIt.hasNext())
        {
            if (childIt.next().visitSubtree(visitor))
            {
                childIt.remove();
            }
        }

        visitor.postVisit(this);

        return visitor.postVisitShouldRemove(this);
    }

    public String toString()
    {
        return key + " (" + lineNumber + "): " + getValue() + " us, " + getHitCount();
    }

    /**
     * Each level of depth indents by three spaces. For example, a grandchild of the root is
     * indented by six. describe receives the same depth value.
     */
    public String toTreeString(final Map<Long, MethodInfo> methods)
    {
        final StringBuffer sb = new StringBuffer();

        visit(new NodeVisitor()
        {
            private int depth = 0;

            public boolean enterNode(final CallNode callNode)
            {
                if (callNode != null)
                {
                    for (int i = 0; i < depth; i++)
                    {
                        sb.append(" ");
                    }

                    sb.append(callNode.describe(methods, depth));

                    sb.append("\n");
                }

                // depth advances even for a null node, so that exitNode's matching decrement keeps
                // the indentation balanced.
                depth += 3;

                return true;
            }

            public void exitNode(final CallNode callNode)
            {
                depth -= 3;
            }
        });

        return sb.toString();
    }

    public boolean isEmpty()
    {
        // A node counts as empty only when it has no children and its key, value and hit count are
        // all zero.
        return getChildCount() == 0 && getKey() == 0L && getValue() == 0L && getHitCount() == 0;
    }

    public static boolean isSentinelNode(final CallNode node)
    {
        return node != null && node.isSentinel();
    }

    public Descriptor getDescriptor(Connection connection)
    {
        // A connection that is not a ModelConnection causes a ClassCastException here.
        return ((ModelConnection)connection).lookupDescriptor(getKey());
    }

    public short getLineNumber()
    {
        return lineNumber;
    }

    public long getValue()
    {
        return totalValue;
    }

    @Override
    public int getCount()
    {
        return getHitCount();
    }

    @Override
    public Iterator<Tree> children()
    {
        return new ChildIterator();
    }

    @Override
    public Iterator<Tree> iterator()
    {
        return children();
    }

    public void setLabelList(List<NodeLabel> labelList)
    {
    }

    public int compareTo(Object o)
    {
        return compareByValue((ProfilingValue) o);
    }

    /**
     * Orders nodes by descending value. For example, a value of 10 against 5 gives -1, so the
     * larger node sorts first, and equal values give 0.
     */
    public int compareByValue(ProfilingValue other)
    {
        long otherValue = other.getValue();
        return getValue() < otherValue ? 1 : getValue() > otherValue ? -1 : 0;
    }

    /**
     * Capacity starts at 10 and then grows to roughly 1.5 times plus one: 10 becomes 16, and 16
     * becomes 25. If a single step is not enough, minCapacity is used directly. Only the first
     * childCount slots are copied.
     */
    void ensureCapacity(int minCapacity)
    {
        int oldCapacity = children.length;
        if (minCapacity > oldCapacity)
        {
            CallNode[] oldData = children;
            int newCapacity = (oldCapacity == 0) ? DEFAULT_CAPACITY : (oldCapacity * 3) / 2 + 1;
            if (newCapacity < minCapacity)
            {
                newCapacity = minCapacity;
            }
            children = new CallNode[newCapacity];

            System.arraycopy(oldData, 0, children, 0, childCount);
        }
    }

    public void removeChild(final CallNode childToRemove)
    {
        removeMatching(new NodePredicate()
        {
            public boolean test(final CallNode node)
            {
                return childToRemove == node;
            }
        }, false);
    }

    /**
     * A matching child is removed by shifting the later children left and clearing the last slot.
     * index is then not advanced, so the child that moved into that slot is tested next. When
     * recursive is true, the filter is applied to the subtrees of surviving children, so removed
     * subtrees are not searched.
     */
    public void removeMatching(NodePredicate filter, boolean recursive)
    {
        int index = 0;
        while (index < childCount)
        {
            CallNode child = children[index];
            if (child != null && filter.test(child))
            {
                int numMoved = childCount - index - 1;
                if (numMoved > 0)
                {
                    System.arraycopy(children, index + 1, children, index, numMoved);
                }
                // Let gc do its work
                children[--childCount] = null;

                continue;
            }

            if (recursive && child != null)
            {
                child.removeMatching(filter, true);
            }

            index += 1;
        }
    }

    /**
     * Finds or creates the child of this node that matches root's key and normalized line, and
     * adds root's value and hit count to it. For example, merging a node with key 7 and line -100
     * lands in the child with key 7 and line -5. When recursive is true, root's children are
     * merged beneath that child in the same way.
     */
    public CallNode mergeNode(final CallNode root, final boolean recursive)
    {
        final CallNode child = getOrCreateChild(new FrameKey(root.getKey(), normalizeLine(root.getLineNumber())));

        child.accumulate(root);

        if (recursive)
        {
            for (int j = 0; j < root.getChildCount(); j++)
            {
                child.mergeNode(root.getChild(j), true);
            }
        }

        return child;
    }

    /**
     * A newly created child starts with a zero value and zero hit count, and it is appended after
     * the existing children.
     */
    public CallNode getOrCreateChild(final FrameKey frameKey)
    {
        CallNode child = findChildByKey(frameKey);

        if (child == null)
        {
            child = createNode(frameKey.getKey(), frameKey.getLineNumber());

            addChild(child);
        }
        return child;
    }

    /**
     * The range is inclusive at both ends: -4 and -505 are both reserved, while -3 and -506 are
     * not.
     */
    public static boolean isReservedLine(final short line)
    {
        return line >= -505 && line <= -4;
    }

    /**
     * Every reserved line collapses to -5, so frames that differ only within that range merge into
     * one child. Other lines pass through unchanged.
     */
    public static short normalizeLine(final short line)
    {
        if (isReservedLine(line))
        {
            return -5;
        }
        else
        {
            return line;
        }
    }

    public FrameKey getLookupKey()
    {
        return new FrameKey(Long.valueOf(key == null ? 0L : key), lineNumber);
    }

    public Long getKey()
    {
        return key;
    }

    public int getHitCount()
    {
        return hitCount;
    }

    public TreeResource getMetrics()
    {
        return null;
    }

    /**
     * Removes another node's totals from this one. It is the inverse of accumulate and leaves the
     * child list untouched.
     */
    public void subtractNode(final CallNode child)
    {
        totalValue -= child.getValue();
        hitCount -= child.getHitCount();
    }

    public boolean matchesKey(FrameKey frameKey)
    {
        // frameKey may carry a null key, because equals is called on this node's key, which is
        // never null.
        return getKey().equals(frameKey.getKey()) && getLineNumber() == frameKey.getLineNumber();
    }

    public boolean matchesNode(CallNode other)
    {
        return getKey().equals(other.getKey()) && getLineNumber() == other.getLineNumber();
    }

    public void addValueAndCount(long valueDelta, int countDelta)
    {
        addValue(valueDelta);
        addCount(countDelta);
    }

    public void addValue(long val)
    {
        totalValue += val;
    }

    public void subtractValue(final long val)
    {
        totalValue -= val;
    }

    public void subtractCount(final int count)
    {
        hitCount -= count;
    }

    public void addCount(final int hitCount)
    {
        this.hitCount += hitCount;
    }

    public void setKey(final Long key)
    {
        // A null key is stored as 0, which keeps the equals calls made on getKey() from failing.
        this.key = key == null ? 0L : key;
    }

    public void setLineNumber(final short lineNumber)
    {
        this.lineNumber = lineNumber;
    }

    public boolean isDuplicateOf(final CallNode other)
    {
        return false;
    }

    /**
     * Writes key, line, the value (0 unless withEvents) and the hit count.
     */
    public void writeFields(AgentOutput out, boolean withEvents) throws IOException
    {
        out.writeKey(getKey());
        out.writeShort(getLineNumber());

        out.writeLong(withEvents ? getValue() : 0L);
        out.writeInt(getHitCount());
    }

    public void accumulate(final CallNode other)
    {
        totalValue += other.getValue();
        hitCount += other.getHitCount();
    }

    public void setTotalValue(long totalValue)
    {
        this.totalValue = totalValue;
    }

    public void setHitCount(int hitCount)
    {
        this.hitCount = hitCount;
    }

    public void copyValuesFrom(final CallNode other)
    {
        setTotalValue(other.getValue());
        setHitCount(other.getHitCount());
    }

    public void reset()
    {
        totalValue = 0L;
        hitCount = 0;
    }

    protected boolean isSentinel()
    {
        return false;
    }

    public void readFields(AgentInput in, OpenOptions openOptions) throws IOException
    {
        // readKey assigns the field directly and does not go through setKey.
        key = in.readKey();
        lineNumber = in.readShort();
        totalValue = in.readLong();
        hitCount = in.readInt();
        // A negative hit count read from the stream is replaced with Integer.MAX_VALUE, so counts
        // read in are never negative.
        if (hitCount < 0)
        {
            hitCount = Integer.MAX_VALUE;
        }
    }

    /**
     * Falls back to toString when the map is null or has no entry for this node's key.
     */
    public String describe(final Map<Long, MethodInfo> methods, final int depth)
    {
        final MethodInfo mi = methods != null ? ((Map<Long, MethodInfo>) methods).get(getKey()) : null;

        if (mi == null)
        {
            return toString();
        }

        return formatWith(mi, depth);
    }

    protected String formatWith(final MethodInfo mi, final int depth)
    {
        return mi.getClassName() + "." + mi + mi.getMethodSignature() + " (" + lineNumber + "): " + getValue() + " us, " + getHitCount();
    }

    public interface NodePredicate
    {
        boolean test(CallNode node);
    }

    private class ChildIterator implements Iterator
    {
        /**
         * Index of element to be returned by subsequent call to next.
         */
        private int cursor = 0;


        /**
         * The iterator reads childCount live, so removals made through remove keep it consistent.
         * Other structural changes to the child list during iteration are not tracked.
         */
        public boolean hasNext()
        {
            return cursor != childCount;
        }

        public Object next()
        {
            try
            {
                // Reading past the end of the array raises an ArrayIndexOutOfBoundsException. It
                // is caught as its parent type, IndexOutOfBoundsException, and reported as
                // NoSuchElementException, as the Iterator contract requires.
                return children[cursor++];
            }
            catch (IndexOutOfBoundsException e)
            {
                throw new NoSuchElementException();
            }
        }

        public void remove()
        {
            // Steps back onto the element most recently returned by next and shifts the later
            // children over it. The next call to next then yields the child that followed it.
            // Calling remove before next, or calling it twice, moves the cursor out of range and
            // throws.
            cursor--;
            if (cursor >= 0 && cursor < childCount)
            {
                int numMoved = childCount - cursor - 1;
                if (numMoved > 0)
                {
                    System.arraycopy(children, cursor + 1, children, cursor, numMoved);
                }
                // Let gc do its work
                children[--childCount] = null;
            }
            else
            {
                throw new IndexOutOfBoundsException(cursor + ", " + childCount);
            }
        }
    }

    public static class SentinelNode extends CallNode
    {
        public SentinelNode()
        {
            super(0L, (short)0);
        }

        public boolean isSentinel()
        {
            return true;
        }

        public int compareTo(final Object o)
        {
            return super.compareByValue((ProfilingValue) o);
        }
    }
}

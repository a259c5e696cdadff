package com.zendeno.core.calltree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.agent.io.AgentInput;
import com.zendeno.agent.io.AgentOutput;
import com.zendeno.core.analysis.filter.PathFilter;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.calltree2.MethodNode2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The call tree jobs, called as the analysis actions and views call them. */
class CallTreeJobsTest {
    static final long A = 1, B = 2, C = 3, D = 4, E = 5, F = 9, G = 10, M = 6, X = 7, Y = 8;

    static CallNode node(long key, int line, long value, int hits, CallNode... children) {
        CallNode node = new CallNode(key, (short) line);
        node.addValueAndCount(value, hits);
        for (CallNode child : children) {
            node.addChild(child);
        }
        return node;
    }

    static void writeFields(AgentOutput out, long key, int line, long value, int hits) throws Exception {
        out.writeKey(key);
        out.writeShort(line);
        out.writeLong(value);
        out.writeInt(hits);
    }

    @Test
    void readsTheTreeTheAgentRecorded() throws Exception {
        // root > A(line 3) > {B(line 4), sentinel}; A's hit count has overflowed to negative
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AgentOutput out = new AgentOutput(bytes);
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(0);
        writeFields(out, B, 4, 30, 2);
        out.writeByte(2);
        out.writeByte(0);
        writeFields(out, A, 3, 100, -1);
        out.writeByte(0);
        writeFields(out, 0, 0, 100, 5);
        out.flush();

        AgentInput in = new AgentInput(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(1, in.readByte());
        CallNode root = new CallNode(0L, (short) 0);
        root.readChildren(in, null);

        assertEquals(1, root.getChildCount());
        CallNode a = root.getChild(0);
        assertEquals(new FrameKey(A, (short) 3), a.getLookupKey());
        assertEquals(Integer.MAX_VALUE, a.getHitCount());
        assertEquals(2, a.getChildCount());
        assertEquals(30, a.findChildByKey(new FrameKey(B, (short) 4)).getValue());
        assertFalse(a.firstChildIsSentinel());
        assertTrue(CallNode.isSentinelNode(a.getChild(1)));
        assertEquals(100, root.getValue());
    }

    @Test
    void collapsesARecursion() {
        // A > B > A > C: the inner A is folded back into the outer one, C moves up beside B
        CallNode c = node(C, 4, 20, 1);
        CallNode root = node(0, 0, 100, 1, node(A, 1, 100, 1, node(B, 2, 80, 1, node(A, 3, 50, 1, c))));

        NodeMerger.MergeResult result = new NodeMerger().buildTree(root, null, (short) 0, false, false);

        assertEquals(1, result.getCount());
        CallNode a = result.getTree().getChild(0);
        assertEquals(A, a.getKey());
        assertEquals(100, a.getValue());
        assertEquals(2, a.getHitCount());
        assertEquals(2, a.getChildCount());
        CallNode b = a.findChildByKey(new FrameKey(B, (short) 2));
        assertEquals(80, b.getValue());
        MethodNode2 backToA = (MethodNode2) b.findChildByKey(new FrameKey(A, (short) 0));
        assertEquals(50, backToA.getSelfValue());
        assertEquals(1, backToA.getSelfCount());
        assertEquals(20, a.findChildByKey(new FrameKey(C, (short) 4)).getValue());
    }

    @Test
    void collapsingARecursionIntoANodeKeepsWhatFoldedThroughIt() {
        // A > B > {A, C > B}: the inner A passes through B, then the inner B folds into B
        CallNode root = node(0, 0, 100, 1, node(A, 1, 100, 1, node(B, 2, 80, 1,
            node(A, 3, 30, 1), node(C, 4, 40, 1, node(B, 5, 10, 1)))));

        NodeMerger.MergeResult result = new NodeMerger().buildTree(root, null, (short) 0, false, false);

        assertEquals(2, result.getCount());
        MethodNode2 b = (MethodNode2) result.getTree().getChild(0).findChildByKey(new FrameKey(B, (short) 2));
        assertEquals(30, b.getSelfValue());
    }

    @Test
    void collapsesARecursionOfExclusiveSizes() {
        // in size mode values turn exclusive, and the folded call's own size goes to the ancestor
        CallNode root = node(0, 0, 100, 1, node(A, 1, 100, 1, node(B, 2, 80, 1, node(A, 3, 50, 1, node(C, 4, 20, 1)))));

        NodeMerger.MergeResult result = new NodeMerger().buildTree(root, null, (short) 0, false, true);

        CallNode a = result.getTree().getChild(0);
        assertEquals(20 + 30, a.getValue());
        assertEquals(30, a.findChildByKey(new FrameKey(B, (short) 2)).getValue());
    }

    @Test
    void sumsTheOutgoingCallsOfAMethod() {
        // M is called from X and from Y, on different lines; its callees are summed under one M
        CallNode root = node(0, 0, 150, 0,
            node(X, 1, 100, 1, node(M, 5, 100, 1, node(C, 10, 60, 1), node(D, 11, 30, 1))),
            node(Y, 2, 50, 1, node(M, 7, 50, 1, node(C, 10, 40, 1))));

        FlatTreeBuilder.FlatResult result = new FlatTreeBuilder().build(root, M, false, false);

        assertEquals(2, result.getTotal());
        assertFalse(result.isTrivial());
        CallNode m = result.getTree().getChild(0);
        assertEquals(1, result.getTree().getChildCount());
        assertEquals(new FrameKey(M, (short) 0), m.getLookupKey());
        assertEquals(150, m.getValue());
        assertEquals(100, m.findChildByKey(new FrameKey(C, (short) 10)).getValue());
        assertEquals(30, m.findChildByKey(new FrameKey(D, (short) 11)).getValue());
    }

    @Test
    void filterDropsASubtreeAndKeys() {
        // root > {A > {B > D, E}, F > G}: the path A/B and the keys E and G are removed; ancestors
        // lose the removed totals, and F, left with nothing, is pruned
        CallNode root = node(0, 0, 110, 11,
            node(A, 1, 60, 6, node(B, 2, 40, 4, node(D, 3, 40, 4)), node(E, 4, 10, 1)),
            node(F, 5, 10, 1, node(G, 6, 10, 1)));
        List<FrameKey> pathToB = Arrays.asList(new FrameKey(A, (short) 1), new FrameKey(B, (short) 2));

        CallNode result = new TreeFilter().filterTree(root,
            new PathFilter(Arrays.asList(E, G), Collections.singletonList(pathToB)), true, true);

        assertEquals(50, result.getValue());
        assertEquals(5, result.getHitCount());
        assertEquals(1, result.getChildCount());
        CallNode a = result.getChild(0);
        assertEquals(A, a.getKey());
        assertEquals(10, a.getValue());
        assertEquals(1, a.getHitCount());
        assertEquals(0, a.getChildCount());
        assertEquals(2, root.getChild(0).getChildCount());
    }

    @Test
    void invertsATreeByExclusiveCost() {
        // root > A(10) > B(5): B's 5 yields B > A, A's own 5 yields A
        CallNode root = node(0, 0, 10, 0, node(A, 1, 10, 0, node(B, 2, 5, 0)));

        CallNode result = TreeOps.aggregateTree(root, Recorder.EMPTY, false);

        CallNode b = result.findChildByKey(new FrameKey(B, (short) 2));
        assertEquals(5, b.getValue());
        assertEquals(5, b.findChildByKey(new FrameKey(A, (short) 1)).getValue());
        assertEquals(5, result.findChildByKey(new FrameKey(A, (short) 1)).getValue());
    }
}

/*
 * Creates ResultRecords from request parameters and frame chunks. Some methods hand the chunks and
 * a root to a TreeAggregator built from the NodeFactory and store the aggregated tree instead. The
 * PathFilter set through withFilter is applied only in the non-append paths that pass it to the
 * aggregator. Every record gets the request's lookup key, source id, flags, limit and mode.
 * Records built from AllocationRequestParams also get its options.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.analysis.filter.PathFilter;
import com.zendeno.core.data.request.record.AllocationRequestParams;
import com.zendeno.core.data.request.record.RecordBase;
import com.zendeno.core.data.request.record.RecordRequest;
import com.zendeno.core.data.request.record.ResultRecord;

import java.util.Collections;
import java.util.List;

/**
 * Assembles {@link ResultRecord}s from aggregated call trees while propagating request metadata.
 */
public class TreeBuilder {
    private final NodeFactory nodeFactory;
    /**
     * Stays null until withFilter is called, so trees are aggregated unfiltered by default.
     */
    private PathFilter filter;

    public TreeBuilder(NodeFactory nodeFactory) {
        this.nodeFactory = nodeFactory;
    }

    /**
     * Returns this so the filter can be set while chaining, before a build method runs.
     */
    public TreeBuilder withFilter(PathFilter filter) {
        this.filter = filter;
        return this;
    }

    public ResultRecord buildFromRequest(AllocationRequestParams aRequest, List<FrameKey> aChunks, boolean aAppendMode) {
        // The chunk list is wrapped as the only entry of a list, and the flag passed is the
        // inverse of aAppendMode.
        ResultRecord result = ResultRecord.create(aRequest.getKind(), aRequest.getSortKey(), Collections.singletonList(aChunks), !aAppendMode);
        return applyRequest(result, aRequest);
    }

    public ResultRecord buildFromRecord(RecordRequest aRequest, List<FrameKey> aChunks) {
        // Takes the collapsed flag and depth from the record request and copies only the shared
        // metrics, without options.
        ResultRecord result = ResultRecord.create(aRequest.getKind(), aRequest.getSortKey(), Collections.singletonList(aChunks), aRequest.isCollapsed(), aRequest.getDepth());
        return applyMetrics(result, aRequest);
    }

    public ResultRecord buildFromCount(AllocationRequestParams aRequest, long aCount, boolean aAppendMode) {
        // Unlike buildFromRequest, passes aAppendMode to create as given.
        ResultRecord result = ResultRecord.create(aRequest.getKind(), aRequest.getSortKey(), aCount, aAppendMode);
        return applyRequest(result, aRequest);
    }

    public ResultRecord buildMerged(AllocationRequestParams aRequest, List<FrameKey> aChunks, CallNode aRoot,
                                     Long aParentKey, short aLineNumber, boolean aAppendMode) {
        // Append mode always aggregates without the filter.
        CallNode tree = new TreeAggregator(nodeFactory, aAppendMode ? null : filter)
            .aggregate(aChunks, aRoot, aParentKey, aLineNumber, aAppendMode);
        ResultRecord result = ResultRecord.create(aRequest.getKind(), aRequest.getSortKey(), tree, false);
        return applyRequest(result, aRequest);
    }

    public ResultRecord buildWithFilter(AllocationRequestParams aRequest, List<FrameKey> aChunks, CallNode aRoot,
                                         Long aKey, boolean aAppendMode, boolean aContinue) {
        CallNode tree = new TreeAggregator(nodeFactory, aAppendMode ? null : filter)
            .aggregate(aChunks, aRoot, aKey, aAppendMode, aContinue);
        // The flag is true only outside append and continue mode and with no filter set.
        boolean copied = !aAppendMode && !aContinue && filter == null;
        ResultRecord result = ResultRecord.create(aRequest.getKind(), aRequest.getSortKey(), tree, copied);
        return applyRequest(result, aRequest);
    }

    public ResultRecord buildCounted(AllocationRequestParams aRequest, List<FrameKey> aChunks, CallNode aRoot,
                                      Long aKey, boolean aFirst, boolean aLast) {
        // Always aggregates unfiltered, whatever withFilter set.
        CallNode tree = new TreeAggregator(nodeFactory, null)
            .aggregateUnfiltered(aChunks, aRoot, aKey, aFirst, aLast);
        ResultRecord result = ResultRecord.create(aRequest.getKind(), aRequest.getSortKey(), tree, false);
        return applyRequest(result, aRequest);
    }

    private static ResultRecord applyMetrics(ResultRecord result, RecordBase<?> request) {
        return result
            .withLookupKey(request.getLookupKey())
            .withSourceId(request.getSourceId())
            .withFlags(request.getFlags())
            .withLimit(request.getLimit())
            .withMode(request.getMode());
    }

    private static ResultRecord applyRequest(ResultRecord result, AllocationRequestParams request) {
        // Raw cast so the shared metric copying can be reused before options are added.
        return applyMetrics(result, (RecordBase) request)
            .withOptions(request.getOptions());
    }
}

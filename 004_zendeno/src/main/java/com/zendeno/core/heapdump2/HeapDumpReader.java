/*
 * Opens an agent-written heap dump file and picks its record readers and address-map generation by
 * format version. After the base class reads the file, readAdditionalData reads the heap action
 * and a thread table. It then rewrites each GC root's thread id and thread index, using the
 * agent's thread list. Primitive values are not taken from the file. loadPrimitiveData asks the
 * connected agent for them in one batch and writes the answers into the heap items.
 */
package com.zendeno.core.heapdump2;

import com.zendeno.core.comm.AgentCommandType;
import com.zendeno.core.comm.InterfaceType;
import com.zendeno.core.comm.request.heap.PrimitiveDataRequest;
import com.zendeno.core.comm.response.PrimitiveDataResponse;
import com.zendeno.core.comm.session.OpenOptions;
import com.zendeno.core.heapdump.HeapActionType;
import com.zendeno.core.heapdump.HeapDumpOptions;
import com.zendeno.core.heapdump.IdMapper;
import com.zendeno.core.heapdump.ObjectCounter;
import com.zendeno.core.heapdump.addressmap.AddressMap;
import com.zendeno.core.lazy.FileSnapshot;
import com.zendeno.core.calltree2.ObjectType;
import com.zendeno.core.calltree2.HeapItem;
import com.zendeno.core.calltree2.ThreadInfo;
import com.zendeno.core.calltree2.FieldValue;
import com.zendeno.core.util.collection.primitive.IntLongMap;
import com.zendeno.core.util.collection.primitive.IntLongHashMap;
import com.zendeno.core.util.collection.primitive.CacheMap;
import com.zendeno.core.util.collection.primitive.SimpleCacheMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HeapDumpReader extends FileSnapshot
{
	private boolean extendedFormat;

  public HeapDumpReader(File heapDumpFile, long fileID1, long fileID2, boolean createIndexedFile, OpenOptions options,
                        IdMapper idMapper, int bufferSize, boolean hasDeletedObjects, HeapDumpOptions dumpOptions,
                        File heapDumpBackupFile, boolean compressed) throws IOException {
		super(heapDumpFile, fileID1, fileID2, createIndexedFile, options, idMapper, bufferSize, new DumpRecordReaderSet(),
                hasDeletedObjects, dumpOptions, heapDumpBackupFile, compressed);
	}

    @Override
    protected void initialize(HeapDumpOptions dumpOptions, File heapDumpBackupFile, boolean compressed) throws IOException {
        // The flag is set before the base initialization runs, so isExtendedFormat already gives
        // the right answer during that step.
        extendedFormat = getVersion() >= 56;
        super.initialize(dumpOptions, heapDumpBackupFile, compressed);
    }

    @Override
    protected void readAdditionalData() throws IOException {
        // Version 56 and later files start the additional data with a heap action byte.
        if (getVersion() >= 56) {
            heapAction = HeapActionType.fromValue(input.readByte());
        }

        if ( getVersion() >= 36 ) {
            IntLongMap threadIdMap = new IntLongHashMap();
            // Each thread table entry is preceded by a true boolean, and a false ends the table.
            // Each entry maps a VM thread id to the result of mapThreadId.
            while ( input.readBoolean() ) {
                int vmThreadId = input.readCompactInt();
                long zendenoThreadId = mapThreadId(input.readCompactInt());
                threadIdMap.put(vmThreadId, zendenoThreadId);
            }

            // Agent threads are indexed by native id, so each GC root's native thread id is
            // matched with one lookup.
            CacheMap threadCache = new SimpleCacheMap<>();
            for (ThreadInfo thread : agent.getThreads().values()) {
                threadCache.put(thread.getNativeId(), thread);
            }
            
            for (ObjectCounter counter: getGcRoots()) {
              // A root whose native thread id is 0 keeps its current thread id. A nonzero id with
              // no matching agent thread sets the thread id to 0.
              if (counter.getNativeThreadId() != 0L) {
                ThreadInfo thread = (ThreadInfo) threadCache.get(counter.getNativeThreadId());
                  if (thread != null) {
                    counter.setThreadId(thread.getThreadId().longValue());
                  } else {
                    counter.setThreadId(0);
                  }
              }
              // Every root's thread index is replaced by the value stored for it in the thread
              // table.
              counter.setThreadIndex(threadIdMap.get(counter.getThreadIndex()));
            }
        }
    }

    @Override
    public boolean isExtendedFormat() {
        return extendedFormat;
    }

    @Override
    protected ObjectCounter createGcRoot() {
        return new GcRootReader();
    }

    @Override
    protected AddressMap.AddressMapGeneration getAddressMapGeneration() {
        // From version 56 the generation follows the pointer size: 4 bytes gives GENERATION32, and
        // any other size gives GENERATION64. Older files keep the base choice.
        if (getVersion() >= 56) {
            if (getPointerSize() == 4) {
                return AddressMap.AddressMapGeneration.GENERATION32;
            } else {
                return AddressMap.AddressMapGeneration.GENERATION64;
            }
        } else {
            return super.getAddressMapGeneration();
        }
    }
    
    @Override
    public void loadPrimitiveData(List<HeapItem> items) {
      if (canRequestPrimitiveData()) {
        try {
          List<PrimitiveDataRequest.Item> elements = new ArrayList<PrimitiveDataRequest.Item>(items.size());
          for (HeapItem item: items) {
            // Null items and object arrays are left out, so the request lists only items that may
            // hold primitive values.
            if ( (item != null) && (item.getObjectType() != ObjectType.OBJECT_ARRAY) ) {
              elements.add( new PrimitiveDataRequest.Item(item, getObjectTag((int)item.getId())) );
            }
          }
          if (!elements.isEmpty()) {
            PrimitiveDataResponse response = (PrimitiveDataResponse) agent.sendCommand( AgentCommandType.HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA, new PrimitiveDataRequest(elements) );
            if (response != null) {
              // Response entries are matched to request entries by position. A null entry leaves
              // its item unloaded.
              for (int i = 0; i < elements.size(); i++) {
                List<Object> values = (List<Object>) response.getData().get(i);
                if (values != null) {
                  populateValues( ( (PrimitiveDataRequest.Item)elements.get(i) ).getItem(), values);
                }
              }
            }
          }
        } catch (IOException e) {
          // An IOException from the agent is printed and not rethrown, so every requested item
          // stays unloaded.
          e.printStackTrace();
        }
      }
    }
    
    @Override
    protected void loadPrimitiveData(HeapItem item) {
      loadPrimitiveData( Collections.singletonList(item) );
    }
    
    /**
     * Marks the item loaded and stores the agent's values. For class statics and instance fields,
     * the values cover only non-reference fields, in field order. They are placed in those fields'
     * slots, and reference slots keep what they held. For example, fields [int, ref, long] with
     * values [5, 7L] set slot 0 to 5 and slot 2 to 7L. For any other item, the whole values list
     * is replaced.
     */
    private static void populateValues(HeapItem item, List<Object> values) {
      item.setLoaded(true);
      if ( (item.getObjectType() == ObjectType.CONCRETE_CLASS) || (item.getObjectType() == ObjectType.INSTANCE_OF_CLASS) ) {
        ArrayList<FieldValue> fields;
        if ( item.getObjectType() == ObjectType.CONCRETE_CLASS ) {
          fields = item.getClassInfo().getStaticFields();
        } else {
          fields = item.getClassInfo().getInstanceFields();
        }

        int valuesIdx = 0;
        for (int i = 0; i < fields.size(); i++) {
          if ( !((FieldValue) fields.get(i)).isReference() ) {
            item.getValues().set(i, values.get(valuesIdx++));
          }
        }
      } else {
        item.getValues().clear();
        item.getValues().addAll(values);
      }
    }
    
    /**
     * Requests go out only while the agent is connected. With a JVMTI11 interface, the reader must
     * also not be disabled.
     */
    private boolean canRequestPrimitiveData() {
      return (isLive()) && ((agent.getInterfaceType() != InterfaceType.JVMTI11) || (!disabled));
    }
    
    @Override
    public boolean isLive() {
        // Liveness follows the agent connection, so primitive loading stops as soon as the agent
        // disconnects.
        return agent.isConnected();
    }
    
    @Override
    public boolean isAgentSnapshot() {
        return true;
    }
}

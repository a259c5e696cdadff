/*
 * Reads one GC root record: a tag byte, an object id, then thread data whose layout depends on the
 * tag and the snapshot version.
 */
package com.zendeno.core.heapdump2;

import com.zendeno.core.heapdump.Snapshot;
import com.zendeno.core.heapdump.ObjectCounter;
import com.zendeno.core.heapdump.io.SnapshotInput;
import com.zendeno.core.calltree2.RecordTag;

import java.io.IOException;

public class GcRootReader extends ObjectCounter {
    @Override
    public void read(Snapshot snapshot) throws IOException {
        SnapshotInput snapshotInput = snapshot.getInput();
        type = RecordTag.fromValue(snapshotInput.readUnsignedByte());
        objectId = snapshotInput.readId();
        // From version 36, JNI local and Java frame roots carry a thread index and a native thread
        // id. Other roots, and older versions, carry one compact int that is read only to move the
        // input past it.
        if ((snapshot.getVersion() >= 36) &&
                ( (type == RecordTag.JNI_LOCAL) || (type == RecordTag.JAVA_FRAME) )) {
            threadIndex = snapshotInput.readCompactInt();
            nativeThreadId = snapshotInput.readLong();
        } else {
            snapshotInput.readCompactInt();
        }
    }
}

/*
 * Reads a class's static field data, which from version 21 is preceded by its length in bytes.
 */
package com.zendeno.core.heapdump2;

import com.zendeno.core.heapdump.Snapshot;
import com.zendeno.core.lazy.LazyObject;
import com.zendeno.core.calltree2.FieldValue;

import java.io.IOException;

public class StaticFieldsReader extends LazyObject
 {
  @Override
  protected void readValues() throws IOException
  {
    if (input.getSnapshot().getVersion() >= 21) { // static data sent
      int staticBytes = input.readInt();
      int computedBytes = 0;
      for (int i = 0; i < getClassInfo().getStaticFields().size(); i++) {
        FieldValue field = (FieldValue)getClassInfo().getStaticFields().get(i);
        if ( (this.readAll) || (field.isReference()) ) {
          computedBytes += field.getSize(input.getIdSize());
        }
      }
      // The stored length is checked against the summed sizes of the reference fields, or of all
      // fields when readAll is set. On a mismatch the block is skipped. Values then get
      // PLACEHOLDER for reference fields and null for the others.
      if (computedBytes == staticBytes)
      {
        super.readValues();
      } else {
        if (Snapshot.DEBUG) {
          System.err.println("Skipping static data of " + getClassInfo().getName());
        }
        input.skipBytes(staticBytes);
        for (int i = 0; i < getClassInfo().getStaticFields().size(); i++) {
          if ( ((FieldValue)getClassInfo().getStaticFields().get(i)).isReference() ) {
            values.add(Snapshot.PLACEHOLDER);
          } else {
            values.add(null);
          }
        }
      }
    } else {
      super.readValues();
    }
  }

  @Override
  protected void readTail() throws IOException {
    // From version 21 the whole length-prefixed block is skipped.
    if (input.getSnapshot().getVersion() >= 21) { // static data sent
      int bytes = input.readInt();
      input.skipBytes(bytes);
    } else {
      super.readTail();
    }
  }
}

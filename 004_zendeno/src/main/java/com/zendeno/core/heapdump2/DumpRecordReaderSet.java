/*
 * Bundles this package's three record readers into one reader set for the base class: static
 * fields, instance fields and object arrays.
 */
package com.zendeno.core.heapdump2;

import com.zendeno.core.heapdump.AbstractRecordReader;

public class DumpRecordReaderSet extends AbstractRecordReader
{
  public DumpRecordReaderSet()
  {
    super(new StaticFieldsReader(), new InstanceFieldReader(), new ObjectArrayRecordReader());
  }
}

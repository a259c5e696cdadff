/*
 * Reads one object record from a snapshot stream lazily. read parses the identity and size fields
 * and records dataOffset. It then either skips the field layout and values through readLayout and
 * readTail, or hands itself to a recorder through visit. readElements parses the same layout into
 * the class field and static field lists, then readValues builds one element per class field. The
 * skipping and reading paths must consume the same bytes in the same order.
 */
package com.zendeno.core.lazy;

import com.zendeno.core.calltree2.ClassField;
import com.zendeno.core.calltree2.FieldValue;
import com.zendeno.core.calltree2.ObjectBase;
import com.zendeno.core.calltree2.StaticField;
import com.zendeno.core.heapdump.AbstractRecordReader;
import com.zendeno.core.heapdump.ElementVisitor;
import com.zendeno.core.heapdump.Snapshot;
import com.zendeno.core.heapdump.Snapshot.SnapshotListener;
import com.zendeno.core.heapdump.io.SnapshotInput;

import java.io.IOException;

public class LazyObject extends ObjectBase
{
    //~ Constructors -----------------------------------------------------------------------------------------------------------------------

    public LazyObject()
    {
        super(null);
    }

    //~ Methods ----------------------------------------------------------------------------------------------------------------------------

    @Override
    public void read(
        Snapshot oracle, SnapshotListener listener, ElementVisitor recorder, boolean eagerEvaluation, AbstractRecordReader.TypeInfo type)
        throws IOException
    {
        this.input = oracle.openInput();

        this.address = oracle.readAddress(input.getIdSize());
        this.classId = input.readId();

        if (oracle.getFormatVersion() >= 41)
        {
            if (oracle.hasName())
            {
                this.name = oracle.readName(input.getIdSize());
            }

            // Unlike LazyArray, the shallow size is stored here in bytes and read unchanged.
            this.shallowSize = input.readInt();

            if (oracle.hasRetainedSize())
            {
                this.retainedSize = input.readInt();
            }
        }
        else
        {
            this.name = oracle.readName(input.getIdSize());
            this.shallowSize = input.readInt();
            this.retainedSize = input.readInt();
        }

        this.dataOffset = input.position();
        this.skipped = false;

        // Without a recorder the body is skipped, so the stream is left just past this record.
        if (recorder == null)
        {
            readLayout();
        }
        else
        {
            visit(recorder);
        }
    }

    private void readLayout() throws IOException
    {
        // The layout is, in order: a header block of getFieldSize bytes, a fixed-field count, a
        // class-field count and that many entries, static entries each preceded by a true boolean,
        // a false terminator, the hasValues flag, and then the field values.
        input.skipBytes(input.getFieldSize());

        int fixedFieldCount = input.readInt();
        // Only a positive count updates the class info; zero or a negative value leaves its field
        // count alone.
        if ( fixedFieldCount > 0)
        {
            getClassInfo().setFieldCount( fixedFieldCount);
        }

        int classFieldCount = input.readInt();
        input.skipBytes(classFieldCount * input.getFieldSize());

        while (input.readBoolean())
        {
            // Each static entry takes getFieldSize bytes plus a 4-byte value.
            input.skipBytes(input.getFieldSize() + 4);
        }
        
        hasValues = input.readBoolean();
        readTail();
    }

    @Override
    protected void readElements(SnapshotInput input, int length) throws IOException
    {
        // The lists are cleared first so that reading the element data again does not duplicate
        // entries.
        elements.clear();
        staticFields.clear();
        classFields.clear();

        header.read(input);

        int expectedFieldCount = this.input.readInt();
        if (expectedFieldCount > 0)
        {
            getClassInfo().setFieldCount(expectedFieldCount);
        }

        int classFieldCount = this.input.readInt();
        for (int index = 0; index < classFieldCount; ++index)
        {
            ClassField field = new ClassField();
            field.read(input);
            this.classFields.add(field);
        }

        while (this.input.readBoolean())
        {
            StaticField field = new StaticField();
            field.read(input);
            this.staticFields.add(field);
        }

        // The flag must be read before readValues, which depends on it.
        this.hasValues = this.input.readBoolean();
        readValues();
    }

    protected void readValues() throws IOException
    {
        for (int i = 0; i < getClassInfo().getFields().size(); i++)
        {
            FieldValue fv = (FieldValue) getClassInfo().getFields().get(i);

            // A value is present in the stream only when the object stored values or the field is
            // eager; readTail uses the same test so that both paths consume the same bytes.
            if (hasValues || fv.isEager())
            {
                Object value = fv.read(input);

                // A value read from the stream is kept only for eager fields or when the snapshot
                // has references; otherwise it is replaced by null. The same applies to absent
                // values, so element i always belongs to field i.
                if (fv.isEager() || input.getSnapshot().hasReferences())
                {
                    elements.add(value);
                }
                else
                {
                    elements.add(null);
                }
            }
            else
            {
                elements.add(null);
            }
        }
    }

    /**
     * Skips the values that readValues would read, keeping the stream aligned for the next record.
     */
    protected void readTail() throws IOException
    {
        for (int i = 0; i < getClassInfo().getFields().size(); i++)
        {
            FieldValue fv = (FieldValue) getClassInfo().getFields().get(i);

            if (hasValues || fv.isEager())
            {
                fv.skip(input);
            }
        }
    }
}

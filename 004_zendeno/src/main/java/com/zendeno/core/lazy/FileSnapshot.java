/*
 * Opens a heap snapshot stored in a file section and reads its own binary format. The static
 * openSnapshot methods fill in defaults and an identity id mapper, then build a HeapDumpReader.
 * readHeader parses a flag block at offset 0, and headerSize gives the length of that block for
 * the format version. readRecords steps over records after the header until it meets a zero tag
 * and hands each record or object counter to the listener. release deletes a temporary backing
 * file.
 */
package com.zendeno.core.lazy;

import com.zendeno.core.data.open.DisposedFilter;
import com.zendeno.core.data.open.OpenOptions;
import com.zendeno.core.cache.ReferenceCache;
import com.zendeno.core.calltree2.RecordTag;
import com.zendeno.core.heapdump.AbstractRecordReader;
import com.zendeno.core.heapdump.ElementVisitor;
import com.zendeno.core.heapdump.HeapDumpOptions;
import com.zendeno.core.heapdump.IdMapper;
import com.zendeno.core.heapdump.ObjectCounter;
import com.zendeno.core.heapdump.Snapshot;
import com.zendeno.core.heapdump.Snapshot.ReferenceListener;
import com.zendeno.core.heapdump.Snapshot.SnapshotListener;
import com.zendeno.core.heapdump2.HeapDumpReader;

import java.io.File;
import java.io.IOException;

public abstract class FileSnapshot extends Snapshot
{
    //~ Static fields/initializers ---------------------------------------------------------------------------------------------------------

    private static final int FORMAT_VERSION = 2;


    //~ Instance fields --------------------------------------------------------------------------------------------------------------------

    private final boolean temporary;

    //~ Methods ----------------------------------------------------------------------------------------------------------------------------


    public static Snapshot openSnapshot(File file, OpenOptions openOptions)
        throws IOException
    {
        // Opens the whole file as a temporary snapshot: offset 0, full length, the identity
        // mapper, the options' buffer size, no verification, no dump options or imprint file, and
        // unreferenced objects removed.
        return openSnapshot(file, 0, file.length(), true, openOptions, null, openOptions.getBufferSize(), false, null, null, true);
    }

    /**
     * Opens a snapshot from a section of the given file.
     *
     * @param file                      the file to open
     * @param temporary                 if true, the file is deleted when the snapshot is released
     * @param mapper                    the id mapper to use, the identity mapping if null
     * @return                          the new snapshot, or null if no file is given
     * @throws IOException              if an error occurs
     */
    public static Snapshot openSnapshot(File file, long offset, long length, boolean temporary, OpenOptions openOptions, IdMapper mapper, int bufferSize,
                                        boolean verify, HeapDumpOptions heapDumpOptions, File imprintFile, boolean removeUnreferenced)
        throws IOException
    {
        // A null file gives a null snapshot rather than an exception.
        if (file == null)
        {
            return null;
        }

        if (mapper == null)
        {
            // The default mapper returns every id unchanged in both directions.
            mapper = new IdMapper()
            {
                @Override
                public long map(long id)
                {
                    return id;
                }

                @Override
                public long unmap(long id)
                {
                    return id;
                }
            };
        }

        return new HeapDumpReader(file, offset, length, temporary, openOptions, mapper, bufferSize, verify, heapDumpOptions, imprintFile, removeUnreferenced);
    }

    protected FileSnapshot(
        File file,
        long offset,
        long length,
        boolean temporary,
        OpenOptions openOptions,
        IdMapper mapper,
        int bufferSize,
        AbstractRecordReader recordReader,
        boolean loadAll,
        HeapDumpOptions heapDumpOptions,
        File imprintFile,
        boolean removeUnreferenced)
        throws IOException
    {
        // Each snapshot gets its own new ReferenceCache.
        super(file, offset, length, openOptions, mapper, bufferSize, recordReader, removeUnreferenced, new ReferenceCache());
        this.temporary = temporary;

        // Runs after temporary is set, since release later depends on it.
        configure(heapDumpOptions, imprintFile, loadAll);
    }

    @Override
    protected boolean isRetained(int offset)
    {
        // No offset is ever reported as retained by this class.
        return false;
    }

    @Override
    protected boolean readHeader() throws IOException
    {
        prepareInput();

        input.seek(0);

        // An empty input has no header; readHeader then returns false without setting any flags.
        if (input.length() > 0)
        {
            // The flag reads must keep the order and count that headerSize assumes: the 4-byte id
            // size plus compressed, hasSizes, hasStatics, hasReferences and hasFinalizers give the
            // base 9 bytes.
            int idSize = input.readInt();
            int indexIdSize;

            // From format 56 on, index ids are 8 bytes whatever the record id size; an id size of
            // 4 at format 56 gives sizes (4, 8).
            if (getFormatVersion() >= 56)
            {
                indexIdSize = 8;
            }
            else
            {
                indexIdSize = idSize;
            }
            setIdSizes(idSize, indexIdSize);
            compressed = input.readBoolean();

            if (getFormatVersion() >= 41)
            {
                this.extended = input.readBoolean();
            }

            this.hasSizes = input.readBoolean();
            this.hasStatics = input.readBoolean();

            if (getFormatVersion() >= 43)
            {
                this.fieldsTagged = input.readBoolean();
                this.hasExtra = input.readBoolean();
                this.hasLayout = input.readBoolean();
                if (getFormatVersion() >= 48)
                {
                    this.hasHeaderExt = input.readBoolean();
                }
            }

            this.hasReferences = input.readBoolean();
            this.hasFinalizers = input.readBoolean();

            // Chosen only after setIdSizes, so the input reports the id size just read.
            idReader = resolveIdReader(input.getIdSize());

            initReferences();

            // Only an uncompressed snapshot is marked indexed.
            setIndexed(!isCompressed(), true);
            return true;
        }

        return false;
    }

    @Override
    public void readRecords(SnapshotListener snapshotListener, ReferenceListener referenceListener,
                            ElementVisitor recorder)
        throws IOException
    {
        input.seek(headerSize());

        // A zero tag ends the record sequence.
        byte tag = input.readByte();

        while( tag != 0)
        {
            // The byte after the tag is only peeked. Seeking back one byte leaves the stream on
            // that byte, so the record or counter reads it again.
            int next = input.readUnsignedByte();

            long position = input.position() - 1;
            input.seek(position);

            // A peeked value at or above the INSTANCES tag is handed over as an object counter
            // instead of a parsed record.
            if ( next >= RecordTag.INSTANCES.getValue())
            {
                ObjectCounter counter = createCounter();
                counter.init( this);
                referenceListener.accept( counter);
            }
            else
            {
                referenceListener.offset( position);
                // The listener gets the record's start offset before the record, and a tag of 2
                // sets readRecord's boolean flag.
                referenceListener.accept(readRecord(snapshotListener, tag == 2, recorder));
            }
            
            tag = input.readByte();
        }
    }
    
    /**
     * Example: at format 48, the size is 9 + 1 + 3 + 1 = 14.
     */
    private int headerSize()
    {
        // The base 9 bytes are the id-size int plus five flag bytes. The later additions match the
        // extended flag, the three tagged, extra and layout flags, and the header extension flag
        // that readHeader reads.
        int size = 9;
        if (getFormatVersion() >= 41)
        {
            size += 1;
        }
        if (getFormatVersion() >= 43)
        {
            size += 3;
        }
        if (getFormatVersion() >= 48)
        {
            size += 1;
        }
        
        return size;
    }

    @Override
    protected void release()
    {
        super.release();

        // A temporary file is kept when the snapshot is filtered with a DisposedFilter; in every
        // other case deletion is attempted.
        if (temporary && (!filtered || !(getFilter() instanceof DisposedFilter)))
        {
            File file = getTempFile();

            // If deletion fails and the file still exists, it is scheduled for deletion at JVM
            // exit, and any exception from that request is ignored.
            if (!file.delete() && file.isFile())
            {
                try
                {
                    file.deleteOnExit();
                }
                catch (Exception ignored)
                {
                    // ignore
                }
            }
        }
    }
}

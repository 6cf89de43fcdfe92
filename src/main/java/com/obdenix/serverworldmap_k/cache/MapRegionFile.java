/*
 * Stores up to 1024 variable-length byte records in one file, keyed by x and z coordinates wrapped
 * onto a 32 by 32 grid. The file starts with a header of 1024 ints giving each record's byte
 * position, where zero means absent. The constructors load that header into memory, and hasChunk,
 * readChunk and writeChunk use it from then on. Each record is a 4-byte length followed by its
 * bytes.
 */
package com.obdenix.serverworldmap_k.cache;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

public class MapRegionFile implements AutoCloseable
{
    private static final int CHUNKS_PER_REGION = 1024;
    /**
     * One 4-byte position per slot, so the header takes the first 4096 bytes.
     */
    private static final int HEADER_SIZE = CHUNKS_PER_REGION * 4;

    private final java.nio.channels.FileChannel channel;
    private final int[] offsets = new int[CHUNKS_PER_REGION];
    /**
     * Set only by the first constructor from the loaded header; writeChunk leaves it unchanged.
     */
    private boolean isFull;

    public MapRegionFile(Path path, boolean rewrite) throws IOException
    {
        // With rewrite set, any existing file is discarded so the header below starts out all
        // zero.
        if (rewrite) Files.deleteIfExists(path);

        this.channel = java.nio.channels.FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);

        // A file shorter than the header, including a new empty one, gets 4096 zero bytes, so
        // every slot reads as absent and appended records land at position 4096 or later.
        if (this.channel.size() < HEADER_SIZE)
        {
            ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE);
            this.channel.position(0);
            this.channel.write(buf);
            Arrays.fill(offsets, 0);
            this.isFull = false;
        }
        else
        {
            ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE);
            this.channel.read(buf, 0);
            buf.flip();
            // The region counts as full only when every one of the 1024 entries is nonzero.
            boolean checkFull = true;
            for (int i = 0; i < CHUNKS_PER_REGION; i++)
            {
                offsets[i] = buf.getInt();
                if (offsets[i] == 0) checkFull = false;
            }
            this.isFull = checkFull;
        }
    }

    public boolean isFull()
    {
        return this.isFull;
    }

    /**
     * Keeps an existing file and leaves isFull at its default of false.
     */
    public MapRegionFile(Path path) throws IOException
    {
        this.channel = java.nio.channels.FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);

        if (this.channel.size() < HEADER_SIZE)
        {
            ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE);
            Arrays.fill(offsets, 0);
            this.channel.write(buf);
        }
        else
        {
            ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE);
            this.channel.read(buf, 0);
            buf.flip();
            for (int i = 0; i < CHUNKS_PER_REGION; i++)
            {
                offsets[i] = buf.getInt();
            }
        }
    }

    public synchronized boolean hasChunk(int x, int z)
    {
        return offsets[getIndex(x, z)] != 0;
    }

    public synchronized byte[] readChunk(int x, int z) throws IOException
    {
        int offset = offsets[getIndex(x, z)];
        // A record can never start at position 0 because the header sits there, so zero safely
        // marks an absent chunk.
        if (offset == 0) return null;

        ByteBuffer lenBuf = ByteBuffer.allocate(4);
        this.channel.read(lenBuf, offset);
        lenBuf.flip();
        int length = lenBuf.getInt();

        ByteBuffer dataBuf = ByteBuffer.allocate(length);
        this.channel.read(dataBuf, offset + 4);
        dataBuf.flip();

        return dataBuf.array();
    }

    public synchronized void writeChunk(int x, int z, byte[] data) throws IOException
    {
        int index = getIndex(x, z);
        int oldOffset = offsets[index];

        boolean written = false;

        // An existing slot is reused when the new data fits within the length it currently stores.
        if (oldOffset != 0)
        {
            ByteBuffer lenBuf = ByteBuffer.allocate(4);
            this.channel.read(lenBuf, oldOffset);
            lenBuf.flip();
            int allocatedLength = lenBuf.getInt();

            // For example, a slot holding 100 bytes takes an 80-byte write in place and its stored
            // length becomes 80.
            if (data.length <= allocatedLength)
            {
                ByteBuffer buf = ByteBuffer.allocate(4 + data.length);
                buf.putInt(data.length);
                buf.put(data);
                buf.flip();
                this.channel.write(buf, oldOffset);
                written = true;
            }
        }

        if (!written)
        {
            // Otherwise the record is appended at the current end of the file; the position is
            // cast to int to match the int header entries.
            int newOffset = (int) this.channel.size();
            ByteBuffer buf = ByteBuffer.allocate(4 + data.length);
            buf.putInt(data.length);
            buf.put(data);
            buf.flip();
            this.channel.write(buf, newOffset);

            offsets[index] = newOffset;
            ByteBuffer headerBuf = ByteBuffer.allocate(4);
            headerBuf.putInt(newOffset);
            headerBuf.flip();
            // Writes the new position into the on-disk header entry so it matches the in-memory
            // array when the file is reopened.
            this.channel.write(headerBuf, (long) index * 4);
        }
    }

    private int getIndex(int x, int z)
    {
        // Only the low five bits of each coordinate count; for example, x=33 and z=-1 give 1 +
        // 31*32 = 993.
        return (x & 31) + (z & 31) * 32;
    }

    @Override
    public void close() throws IOException
    {
        if (this.channel.isOpen())
        {
            this.channel.close();
        }
    }
}

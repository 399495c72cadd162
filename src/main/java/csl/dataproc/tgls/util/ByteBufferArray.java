/*
 * Maps a file read-only in pieces of 1 GiB each and reads it through one shared long position.
 * get() reads single bytes directly from a piece. getShort, getInt and getLong all go through
 * get(ByteBuffer), copying into a small buffer that may draw from two adjacent pieces.
 */
package csl.dataproc.tgls.util;

import java.io.Closeable;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** a read-only file held as an array of ByteBuffers, pieces mapped from its channel,
 *  so that a file past 2 GiB reads too; a value that spans two pieces reads whole */
public class ByteBufferArray implements Closeable {
    /** the size of each piece but the last */
    protected static final long PIECE_SIZE = 1L << 30;

    protected FileChannel channel;
    protected ByteBuffer[] pieces;
    protected long limit;
    protected long position;
    protected ByteOrder order = ByteOrder.BIG_ENDIAN;

    public ByteBufferArray(Path file) throws IOException {
        channel = FileChannel.open(file, StandardOpenOption.READ);
        limit = channel.size();
        // This is ceiling division: a 2.5 GiB file needs 3 pieces, and an empty file needs none.
        pieces = new ByteBuffer[(int) ((limit + PIECE_SIZE - 1) / PIECE_SIZE)];
        for (int i = 0; i < pieces.length; ++i) {
            long start = i * PIECE_SIZE;
            // Only the last piece can be shorter, since it holds whatever remains after the last
            // full GiB.
            pieces[i] = channel.map(FileChannel.MapMode.READ_ONLY, start, Math.min(PIECE_SIZE, limit - start));
        }
    }

    public long position() {
        return position;
    }

    public ByteBufferArray position(long position) {
        // The position may equal the limit, at which point every read throws
        // BufferUnderflowException.
        if (position < 0 || position > limit) {
            throw new IllegalArgumentException("position out of range: " + position);
        }
        this.position = position;
        return this;
    }

    public long limit() {
        return limit;
    }

    /**
     * The byte order applies only to later getShort, getInt and getLong calls, never to get().
     */
    public ByteBufferArray order(ByteOrder order) {
        this.order = order;
        return this;
    }

    public byte get() {
        if (position >= limit) {
            throw new BufferUnderflowException();
        }
        // Position 2^30 + 5 falls in piece 1 at offset 5.
        byte b = pieces[(int) (position / PIECE_SIZE)].get((int) (position % PIECE_SIZE));
        position++;
        return b;
    }

    public short getShort() {
        return read(2).getShort();
    }

    public int getInt() {
        return read(4).getInt();
    }

    public long getLong() {
        return read(8).getLong();
    }

    /** fills the remaining bytes of dst, and advances the position */
    public ByteBufferArray get(ByteBuffer dst) {
        // The whole request is checked first, so a short read throws before any byte is copied or
        // the position moves.
        if (dst.remaining() > limit - position) {
            throw new BufferUnderflowException();
        }
        while (dst.hasRemaining()) {
            ByteBuffer piece = pieces[(int) (position / PIECE_SIZE)];
            int offset = (int) (position % PIECE_SIZE);
            // The copy stops at the end of the piece. An int at offset 2^30 - 2 takes 2 bytes from
            // one piece and 2 from the next.
            int length = Math.min(dst.remaining(), piece.limit() - offset);
            dst.put(piece.slice(offset, length));
            position += length;
        }
        return this;
    }

    protected ByteBuffer read(int size) {
        ByteBuffer value = ByteBuffer.allocate(size).order(order);
        get(value);
        // The flip lets the caller read the value from its first byte.
        return value.flip();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}

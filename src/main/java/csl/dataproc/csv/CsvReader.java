package csl.dataproc.csv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** a reader of a UTF-8, comma-separated file.
 *  A field in double quotes may hold commas, line breaks and doubled quotes;
 *  a line ends with LF or CRLF, and the last line may have no line break. */
public class CsvReader implements CsvReaderI<CsvLine> {
    protected FileChannel channel;
    /** the file position of the next line */
    protected long position;
    protected ByteBuffer window = ByteBuffer.allocate(8192);
    /** the file position of the first byte in the window */
    protected long windowStart;

    public CsvReader(Path file) throws IOException {
        channel = FileChannel.open(file, StandardOpenOption.READ);
        // An empty window makes the first byteAt read from the channel.
        window.limit(0);
    }

    @Override
    public long[] scanNext() {
        // With null columns, only the line's end is found; no fields are built.
        long end = readLine(position, null);
        if (end < 0) {
            return null;
        }
        long[] range = {position, end};
        // The position moves only when a line was found; at the end it stays where it was.
        position = end;
        return range;
    }

    @Override
    public CsvLine readNext(long position) {
        List<String> columns = readColumns(position);
        return columns == null ? null : new CsvLine(columns);
    }

    @Override
    public CsvLine readNext() {
        List<String> columns = new ArrayList<>();
        long end = readLine(position, columns);
        if (end < 0) {
            return null;
        }
        position = end;
        return new CsvLine(columns);
    }

    @Override
    public List<String> readColumns(long position) {
        List<String> columns = new ArrayList<>();
        return readLine(position, columns) < 0 ? null : columns;
    }

    @Override
    public Iterable<long[]> ranges() {
        // Each iteration goes on from the reader's current position, not from the start of the
        // file.
        return () -> iterator(this::scanNext);
    }

    @Override
    public Stream<CsvLine> stream() {
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator(), Spliterator.ORDERED), false);
    }

    @Override
    public Iterator<CsvLine> iterator() {
        return iterator(this::readNext);
    }

    protected <E> Iterator<E> iterator(Supplier<E> next) {
        return new Iterator<E>() {
            // The first element is read as soon as the iterator is made, so making one already
            // advances the reader.
            E nextElement = next.get();

            @Override
            public boolean hasNext() {
                return nextElement != null;
            }

            @Override
            public E next() {
                if (nextElement == null) {
                    throw new NoSuchElementException();
                }
                E e = nextElement;
                nextElement = next.get();
                return e;
            }
        };
    }

    /** parses the line that starts at the position, adding its fields to columns unless it is null.
     * @return the position where the following line starts, or -1 at the end of the file */
    protected long readLine(long start, List<String> columns) {
        // The end of the file is checked only at the start of a line, so an empty file has no
        // lines and a final line break adds no empty line.
        if (byteAt(start) < 0) {
            return -1;
        }
        ByteArrayOutputStream field = new ByteArrayOutputStream();
        boolean quoted = false;
        long pos = start;
        while (true) {
            int b = byteAt(pos++);
            // Inside quotes, a doubled quote is one literal quote: "" gives ".
            if (quoted && b == '"' && byteAt(pos) == '"') {
                field.write(b);
                pos++;
            } else if (b == '"') {
                // A quote toggles even inside a field: a"b"c reads as abc.
                quoted = !quoted;
            } else if (quoted && b >= 0) {
                field.write(b);
            } else if (b == ',') {
                addField(columns, field);
            } else if (b < 0 || b == '\n' || (b == '\r' && byteAt(pos) == '\n')) {
                addField(columns, field);
                // At the end of the file pos is already one past it, so pos - 1 is the file
                // length; after CRLF, pos + 1 skips the LF, e.g. "a\r\nb" returns 3.
                return b < 0 ? pos - 1 : (b == '\r' ? pos + 1 : pos);
            } else {
                field.write(b);
            }
        }
    }

    protected void addField(List<String> columns, ByteArrayOutputStream field) {
        if (columns != null) {
            // The bytes are decoded only once the field is whole, so a UTF-8 character split
            // across two windows still decodes.
            columns.add(field.toString(StandardCharsets.UTF_8));
        }
        field.reset();
    }

    /** the byte at the file position, or -1 past the end */
    protected int byteAt(long pos) {
        try {
            // The window is reloaded to start at pos whenever pos falls outside it; a reload reads
            // up to 8192 bytes.
            if (pos < windowStart || pos >= windowStart + window.limit()) {
                window.clear();
                windowStart = pos;
                if (channel.read(window, pos) < 0) {
                    // An empty window makes the next call reload.
                    window.limit(0);
                    return -1;
                }
                window.flip();
            }
            // Masked to 0..255, so a byte 0xFF is never taken for the -1 end marker.
            return 0xff & window.get((int) (pos - windowStart));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}

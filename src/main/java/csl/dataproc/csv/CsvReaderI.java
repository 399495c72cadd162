/*
 * Contract for a closeable CSV reader that yields lines by iteration, by stream, in sequence or
 * from a given position, and yields scanned ranges.
 */
package csl.dataproc.csv;

import java.io.Closeable;
import java.util.List;
import java.util.stream.Stream;

public interface CsvReaderI<Line extends CsvLine> extends Iterable<Line>, Closeable {
    long[] scanNext();

    Line readNext(long position);

    Line readNext();

    List<String> readColumns(long position);

    Iterable<long[]> ranges();

    Stream<Line> stream();
}

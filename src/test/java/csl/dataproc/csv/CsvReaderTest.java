/*
 * Writes CONTENT as UTF-8 to a temporary file and reads it back through CsvReader. The content
 * covers a quoted field holding a comma, doubled quotes and an LF, a CRLF line end, an empty
 * field, a non-ASCII letter, and a last line with no break. The range test checks that the byte
 * ranges from scanNext parse to the same lines, and that ranges() and stream() each see 4 lines.
 */
package csl.dataproc.csv;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class CsvReaderTest {
    static final String CONTENT = "name,note,count\n" +
            "a,\"x, \"\"y\"\"\nz\",1\r\n" +
            "b,,2\n" +
            "c,l\u00e4st,3";

    @TempDir
    Path dir;

    Path write() throws Exception {
        Path file = dir.resolve("in.csv");
        Files.write(file, CONTENT.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void readsLinesAndColumns() throws Exception {
        try (CsvReader reader = new CsvReader(write())) {
            List<String> lines = new ArrayList<>();
            for (CsvLine line : reader) {
                lines.add(line.toString());
            }
            // The CRLF is consumed whole, so the "1" carries no trailing CR, and the two bytes of
            // the letter ä decode as one character.
            assertEquals(List.of("[name, note, count]", "[a, x, \"y\"\nz, 1]", "[b, , 2]", "[c, l\u00e4st, 3]"), lines);
            assertNull(reader.readNext());
        }
    }

    @Test
    void rangesGiveTheLinesThatStartThere() throws Exception {
        try (CsvReader reader = new CsvReader(write())) {
            reader.readNext();
            long[] second = reader.scanNext();
            long[] third = reader.scanNext();
            // "name,note,count\n" is 16 bytes long, so the second line starts at byte 16.
            assertEquals(16, second[0]);
            // Ranges are contiguous: one line's end is the next line's start.
            assertEquals(second[1], third[0]);
            assertEquals(List.of("a", "x, \"y\"\nz", "1"), reader.readColumns(second[0]));
            // Reading at a given position leaves the reader's own position alone, so the following
            // readNext() still returns the fourth line, "c".
            CsvLine line = reader.readNext(third[0]);
            assertEquals(3, line.size());
            assertEquals("", line.get(1));
            assertEquals("-", line.getObject(3, "-"));
            assertEquals("c", reader.readNext().get(0));
            assertNull(reader.scanNext());
        }
        // Each count uses a new reader, because ranges() and stream() start from the reader's
        // current position.
        try (CsvReader reader = new CsvReader(write())) {
            long count = 0;
            for (long[] range : reader.ranges()) {
                count++;
            }
            assertEquals(4, count);
        }
        try (CsvReader reader = new CsvReader(write())) {
            assertEquals(4, reader.stream().count());
        }
    }
}

/*
 * Reads MAT files through MatFileReader over a ByteBufferArray, always calling readHeader before
 * any readNext. Variables are collected by name in file order. The tests check the header fields
 * and the decoding of numeric, char, sparse, cell, structure and object variables. They also check
 * that a compressed file reads the same as a plain one, including several elements packed into one
 * compressed stream across the uncompressing buffer's bounds. Finally, a file cut short must fail
 * at the element that was cut.
 */
package csl.dataproc.matlab;

import csl.dataproc.tgls.util.ByteBufferArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MatFileReaderTest {
    @TempDir
    Path dir;

    static Path resource(String name) throws Exception {
        return Paths.get(MatFileReaderTest.class.getResource("/" + name).toURI());
    }

    /** reads every variable of the file by name, uncompressing miCompressed elements */
    static Map<String, MatMatrix> readAll(MatFileReader reader) {
        // A LinkedHashMap keeps the variables in file order, so the key lists can be compared as
        // lists. A repeated name would replace the earlier value but keep its place.
        Map<String, MatMatrix> vars = new LinkedHashMap<>();
        for (MatFileReader.DataElement e; (e = reader.readNext()) != null; ) {
            if (e.type == MatFileReader.DataType.miCompressed) {
                // One compressed element may unpack into several elements, and each one is stored.
                e.uncompressEach(c -> put(vars, c.toMatrix()));
            } else {
                put(vars, e.toMatrix());
            }
        }
        return vars;
    }

    static void put(Map<String, MatMatrix> vars, MatMatrix m) {
        vars.put(m.name, m);
    }

    static Map<String, MatMatrix> read(String name) throws Exception {
        return read(resource(name));
    }

    static Map<String, MatMatrix> read(Path file) throws Exception {
        try (MatFileReader reader = new MatFileReader(new ByteBufferArray(file))) {
            reader.readHeader();
            return readAll(reader);
        }
    }

    static double[] real(MatMatrix m) {
        return ((MatMatrixNumeric) m).toRealPartDoubleArray();
    }

    @Test
    void readsHeaderAndNumericMatrices() throws Exception {
        try (MatFileReader reader = new MatFileReader(new ByteBufferArray(resource("plain.mat")))) {
            reader.readHeader();
            assertTrue(reader.getDescriptiveText().startsWith("MATLAB 5.0 MAT-file"));
            // The descriptive text, version and endian indicator come from the 128-byte header
            // that readHeader consumes.
            assertEquals(0x0100, reader.getVersion());
            assertEquals("IM", reader.getEndianIndicator());
            Map<String, MatMatrix> vars = readAll(reader);
            assertEquals(List.of("x", "ab", "name", "z", "sp", "flag", "c", "s", "arr", "obj", "i16", "f32"),
                    List.copyOf(vars.keySet()));

            MatMatrixNumeric x = (MatMatrixNumeric) vars.get("x");
            assertEquals(MatFileReader.ArrayType.mxDoubleClass, x.type);
            assertArrayEquals(new int[] {2, 3}, x.dimensions);
            // Values are stored column by column. The 2x3 matrix x has the rows [1.5, 2, 3.25] and
            // [4, 5, 6].
            assertArrayEquals(new double[] {1.5, 4, 2, 5, 3.25, 6}, x.toRealPartDoubleArray());
            // Row 1, column 2 maps to index 1 + 2·2 = 5, which holds 6, and getDims(5) maps that
            // index back to {1, 2}.
            assertEquals(5, x.getArrayIndex(1, 2));
            assertArrayEquals(new int[] {1, 2}, x.getDims(5));
            assertNull(x.toImaginaryPartDoubleArray());

            // Integer and single-precision classes also read out as doubles.
            assertEquals(MatFileReader.ArrayType.mxInt32Class, vars.get("ab").type);
            assertArrayEquals(new double[] {1, 2, 3}, real(vars.get("ab")));
            assertEquals(MatFileReader.ArrayType.mxInt16Class, vars.get("i16").type);
            assertArrayEquals(new double[] {-3, 4}, real(vars.get("i16")));
            assertEquals(MatFileReader.ArrayType.mxSingleClass, vars.get("f32").type);
            assertArrayEquals(new double[] {0.5}, real(vars.get("f32")));
            assertTrue(vars.get("flag").logical);
            assertArrayEquals(new double[] {1, 0, 1}, real(vars.get("flag")));

            MatMatrixNumeric z = (MatMatrixNumeric) vars.get("z");
            assertTrue(z.complex);
            assertArrayEquals(new double[] {1, 3}, z.toRealPartDoubleArray());
            assertArrayEquals(new double[] {2, -4}, z.toImaginaryPartDoubleArray());
        }
    }

    @Test
    void readsCharRows() throws Exception {
        MatMatrixNumeric name = (MatMatrixNumeric) read("plain.mat").get("name");
        assertEquals(MatFileReader.ArrayType.mxCharClass, name.type);
        assertEquals(List.of("hello", "world"), name.toStringData());
    }

    @Test
    void readsSparseColumnByColumn() throws Exception {
        MatMatrix sp = read("plain.mat").get("sp");
        assertTrue(sp instanceof MatMatrixNumericSparse);
        // The sparse matrix reads out densely, column by column, with zeros for the entries it
        // does not store.
        assertArrayEquals(new double[] {1, 2, 0, 0, 0, 0, 0, 3, 4}, real(sp));
    }

    @Test
    void readsCellStructAndObject() throws Exception {
        Map<String, MatMatrix> vars = read("plain.mat");
        List<MatMatrix> cells = ((MatMatrixCell) vars.get("c")).cells;
        assertArrayEquals(new double[] {1}, real(cells.get(0)));
        assertEquals(List.of("txt"), ((MatMatrixNumeric) cells.get(1)).toStringData());

        // toMaps gives one map of field name to value per structure element, so the 1x1 s gives
        // one map and arr gives two.
        List<Map<String, MatMatrix>> s = ((MatMatrixStructure) vars.get("s")).toMaps();
        assertEquals(1, s.size());
        assertArrayEquals(new double[] {7}, real(s.get(0).get("alpha")));
        assertEquals(List.of("b"), ((MatMatrixNumeric) s.get(0).get("beta")).toStringData());

        List<Map<String, MatMatrix>> arr = ((MatMatrixStructure) vars.get("arr")).toMaps();
        assertEquals(2, arr.size());
        assertArrayEquals(new double[] {1}, real(arr.get(0).get("k")));
        assertArrayEquals(new double[] {2}, real(arr.get(1).get("k")));

        MatMatrixObject obj = (MatMatrixObject) vars.get("obj");
        assertEquals("MyCls", obj.className);
        // An object exposes its fields through toMaps, just like a structure, plus a class name.
        Map<String, MatMatrix> fields = obj.toMaps().get(0);
        assertArrayEquals(new double[] {9}, real(fields.get("v")));
        assertEquals(List.of("q"), ((MatMatrixNumeric) fields.get("w")).toStringData());
    }

    @Test
    void compressedFileReadsAsPlain() throws Exception {
        Map<String, MatMatrix> plain = read("plain.mat");
        Map<String, MatMatrix> zipped = read("zipped.mat");
        // The printed maps must match as a whole, and then the real parts of each numeric variable
        // are compared.
        assertEquals(plain.toString(), zipped.toString());
        for (String name : List.of("x", "ab", "z", "sp", "flag", "i16", "f32")) {
            assertArrayEquals(real(plain.get(name)), real(zipped.get(name)), name);
        }
        assertEquals(List.of("hello", "world"), ((MatMatrixNumeric) zipped.get("name")).toStringData());
        assertEquals("MyCls", ((MatMatrixObject) zipped.get("obj")).className);
    }

    @Test
    void readsElementLargerThanTheUncompressingBuffer() throws Exception {
        // The 100x500 matrix holds 50000 doubles. The "tail" read afterwards shows the reader
        // continues correctly once the big element ends.
        Map<String, MatMatrix> vars = read("big.mat");
        MatMatrixNumeric big = (MatMatrixNumeric) vars.get("big");
        assertArrayEquals(new int[] {100, 500}, big.dimensions);
        double[] values = big.toRealPartDoubleArray();
        for (int r = 0; r < 100; ++r) {
            for (int c = 0; c < 500; ++c) {
                // Each value follows the pattern (r·7 + c) mod 13, so row 1, column 2 must hold 9.
                assertEquals((r * 7 + c) % 13, values[big.getArrayIndex(r, c)], r + "," + c);
            }
        }
        assertArrayEquals(new double[] {42}, real(vars.get("tail")));
    }

    /** a 1xn double miMatrix element of zeros, 56 + 8n bytes, little-endian, with a name of up to 4 letters */
    static byte[] zeros(String name, int n) {
        // Lays out the bytes by size. First comes an 8-byte tag whose size field, 48 + 8n, leaves
        // out the tag itself. Then a 16-byte flags subelement, a 16-byte dimensions subelement [1,
        // n], and an 8-byte name packing type and length into two shorts with up to 4 name bytes.
        // Last come an 8-byte data tag and 8n data bytes.
        ByteBuffer b = ByteBuffer.allocate(56 + 8 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(14).putInt(48 + 8 * n).putInt(6).putInt(8).putInt(6).putInt(0)
                .putInt(5).putInt(8).putInt(1).putInt(n)
                .putShort((short) 1).putShort((short) name.length()).put(Arrays.copyOf(name.getBytes(), 4))
                .putInt(9).putInt(8 * n);
        // ByteBuffer.allocate zero-fills the buffer, so the data bytes are already zeros.
        return b.array();
    }

    @Test
    void readsSeveralElementsOfOneCompressedStream() throws Exception {
        byte[] plain = Files.readAllBytes(resource("plain.mat"));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (MatFileReader reader = new MatFileReader(new ByteBufferArray(resource("plain.mat")))) {
            reader.readHeader();
            try (DeflaterOutputStream out = new DeflaterOutputStream(stream)) {
                // "a" leaves 7 bytes of the next tag in the first 16383-byte buffer; "b" ends right at the
                // end of the grown buffer; "s" follows "c" in the same buffer, so its data starts past 0
                out.write(zeros("a", 2040));
                // "a" takes 56 + 8·2040 = 16376 bytes, and "b" takes 56 + 8·16376 = 131064 bytes.
                out.write(zeros("b", 16376));
                out.write(zeros("c", 1));
                // plain.mat is scanned to copy the raw bytes of structure "s": its 8-byte tag at
                // e.offset plus dataLimit() data bytes.
                for (MatFileReader.DataElement e; (e = reader.readNext()) != null; ) {
                    if ("s".equals(e.toMatrix().name)) {
                        out.write(plain, (int) e.offset, 8 + e.dataLimit());
                    }
                }
            }
        }
        // The file is the 128-byte header of plain.mat, then one 8-byte tag for the compressed
        // element, then the deflate stream, making 136 bytes before the stream.
        ByteBuffer file = ByteBuffer.allocate(136 + stream.size()).order(ByteOrder.LITTLE_ENDIAN);
        file.put(Arrays.copyOf(plain, 128)).putInt(15).putInt(stream.size()).put(stream.toByteArray());
        Path zipped = dir.resolve("stream.mat");
        Files.write(zipped, file.array());

        // The preemptive timeout fails the test, rather than hanging it, if reading does not
        // finish within 10 seconds.
        Map<String, MatMatrix> vars = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> read(zipped));
        assertEquals(List.of("a", "b", "c", "s"), List.copyOf(vars.keySet()));
        assertArrayEquals(new int[] {1, 16376}, vars.get("b").dimensions);
        Map<String, MatMatrix> s = ((MatMatrixStructure) vars.get("s")).toMaps().get(0);
        assertEquals(List.of("b"), ((MatMatrixNumeric) s.get("beta")).toStringData());
    }

    @Test
    void cutFileFailsAtTheCutElement() throws Exception {
        Path cut = dir.resolve("cut.mat");
        // The first 600 bytes hold x, ab, name and z whole, so only the fifth element is cut.
        Files.write(cut, Arrays.copyOf(Files.readAllBytes(resource("plain.mat")), 600));
        try (MatFileReader reader = new MatFileReader(new ByteBufferArray(cut))) {
            reader.readHeader();
            assertEquals("x", reader.readNext().toMatrix().name);
            assertEquals("ab", reader.readNext().toMatrix().name);
            assertEquals("name", reader.readNext().toMatrix().name);
            assertEquals("z", reader.readNext().toMatrix().name);
            // The cut element makes readNext itself throw, rather than return a partial element.
            IllegalStateException e = assertThrows(IllegalStateException.class, reader::readNext);
            assertTrue(e.getMessage().startsWith("invalid element size"), e.getMessage());
        }
    }
}

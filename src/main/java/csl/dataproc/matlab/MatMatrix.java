/*
 * Holds the header of a MAT matrix element (class, flags, dimensions and name) and parses it from
 * the element's sub-elements. MatMatrixReader.read takes the array-flags sub-element first and
 * uses its class byte to pick a concrete subclass through toActualType. That instance then reads
 * the remaining sub-elements. Each readNext call consumes the next sub-element from the shared
 * source buffer, so the calls must follow the order in which the parts appear in the data.
 */
package csl.dataproc.matlab;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MatMatrix {
    public MatFileReader.ArrayType type;
    public boolean complex;
    public boolean global;
    public boolean logical;
    public int nonZeroSize;

    public int[] dimensions;
    /**
     * Entry j is the product of the dimensions before j, and the last entry holds the total.
     */
    public int[] dimensionDividers;
    public int totalSize;
    public String name;

    public MatMatrix() {}

    public MatMatrix(MatFileReader.ArrayType type, boolean complex, boolean global, boolean logical, int nonZeroSize) {
        this.type = type;
        this.complex = complex;
        this.global = global;
        this.logical = logical;
        this.nonZeroSize = nonZeroSize;
    }

    /**
     * The first int packs the class code in its low byte and flag bits in the next byte: 8 for
     * complex, 4 for global, 2 for logical. Example: 0x0806 gives class 6 and flags 8, so
     * mxDoubleClass and complex.
     */
    public void readFlags(MatFileReader.DataElement arrayFlags) {
        int first = arrayFlags.data.getInt();
        nonZeroSize = arrayFlags.data.getInt();
        byte flags = (byte) ((0xff00 & first) >> 8);
        byte cls = (byte) (0xff & first);
        type = MatFileReader.getArrayType(cls);
        complex = (flags & 8) != 0;
        global = (flags & 4) != 0;
        logical = (flags & 2) != 0;
    }

    /**
     * Returns a new subclass instance that carries the parsed flags. Dimensions and name are read
     * into that instance afterwards, not into this one.
     */
    public MatMatrix toActualType() {
        if (type.equals(MatFileReader.ArrayType.mxSparseClass)) {
            return new MatMatrixNumericSparse(type, complex, global, logical, nonZeroSize);
        } else if (type.equals(MatFileReader.ArrayType.mxCellClass)) {
            return new MatMatrixCell(type, complex, global, logical, nonZeroSize);
        } else if (type.equals(MatFileReader.ArrayType.mxObjectClass)) {
            return new MatMatrixObject(type, complex, global, logical, nonZeroSize);
        } else if (type.equals(MatFileReader.ArrayType.mxStructClass)) {
            return new MatMatrixStructure(type, complex, global, logical, nonZeroSize);
        } else if (type.isNumeric() || type.isCharacter()) {
            return new MatMatrixNumeric(type, complex, global, logical, nonZeroSize);
        } else {
            return this;
        }
    }

    /**
     * Reads the dimensions element and then the name; the overriding subclass shown reads these
     * same two first.
     */
    public void read(MatMatrixReader reader) {
        readDimensions(reader.readNext());
        readName(reader.readNext());
    }

    /**
     * Reads values until size bytes are consumed, then flips so data is rewound with its limit cut
     * at the bytes read. Example: dims 3 and 4 give totalSize 12 and dividers {1, 3, 12}, the
     * strides of a layout where the first dimension varies fastest. No dims gives totalSize 1 and
     * dividers {1}.
     */
    public void readDimensions(MatFileReader.DataElement next) {
        List<Integer> dims = new ArrayList<>();
        while (next.hasRemaining()) {
            dims.add(next.readInt());
        }
        next.data.flip();
        int total = 1;
        dimensions = new int[dims.size()];
        int i = 0;
        for (int n : dims) {
            dimensions[i] = n;
            i++;
            total *= n;
        }
        totalSize = total;

        int[] divs = new int[dimensions.length + 1];
        int div = 1;
        for (int j = 0; j < dimensions.length; j++) {
            divs[j] = div;
            div *= dimensions[j];
        }
        divs[dimensions.length] = div; //size
        dimensionDividers = divs;
    }

    public void readName(MatFileReader.DataElement next) {
        name = readString(next);
    }

    /**
     * Decodes exactly size bytes from the current position as UTF-8, leaving the padding out.
     * Because a slice is read, next.data's own position does not move.
     */
    public String readString(MatFileReader.DataElement next) {
        ByteBuffer buf = ByteBuffer.allocate(next.size);
        buf.put(next.data.slice().limit(next.size));
        buf.flip();
        return StandardCharsets.UTF_8.decode(buf).toString();
    }

    public int arraySize() {
        return totalSize;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + toStringContent() + ")";
    }

    public String toStringContent() {
        return type + ", " + name + ", dims=" + Arrays.toString(dimensions);
    }

    /**
     * Cursor over a miMatrix element's payload. Each readNext copies one sub-element out and
     * advances source.data past it and its padding.
     */
    public static class MatMatrixReader {
        protected MatFileReader.DataElement source;

        public MatMatrixReader(MatFileReader.DataElement source) {
            this.source = source;
        }

        public MatFileReader.DataElement getSource() {
            return source;
        }

        public MatMatrix read() {
            MatMatrix base = new MatMatrix();

            base.readFlags(readNext());
            MatMatrix actual = base.toActualType();
            actual.read(this);

            return actual;
        }

        /**
         * Follows the same tag rules as MatFileReader.readNext, but always with 8-byte alignment.
         * Returns null once the source is used up. The size check against the remaining bytes runs
         * before any copy.
         */
        public MatFileReader.DataElement readNext() {
            ByteBuffer data = source.data;
            if (data.position() < data.limit()) {
                MatFileReader.DataElement element = new MatFileReader.DataElement();
                element.littleEndian = source.littleEndian;
                element.offset = data.position();
                short f = data.getShort();
                short s = data.getShort();
                if (f == 0 || s == 0) {
                    element.small = false;

                    data.position(data.position() - 4);
                    element.type = MatFileReader.getDataType(data.getInt());
                    element.size = data.getInt();

                    element.setPaddingWithAlignment(8);
                    if (element.size < 0 || (long) element.size + element.padding > data.remaining()) {
                        throw new IllegalStateException("invalid element size: " + element.size);
                    }
                    element.setData(buffer(element.dataLimit()), element.dataLimit());

                    // Copies through a slice, so the source position moves only by the explicit
                    // step that follows.
                    element.data.put(data.slice().limit(element.dataLimit()));
                    data.position(data.position() + element.dataLimit());
                    element.data.flip();
                } else {
                    element.small = true;
                    element.size = source.littleEndian ? s : f;
                    element.type = MatFileReader.getDataType(source.littleEndian ? f : s);

                    element.setPaddingWithAlignment(4);

                    element.setData(buffer(4), 4);

                    // A small payload is always the next 4 bytes.
                    element.data.put(data.slice().limit(4));
                    data.position(data.position() + 4);
                    element.data.flip();
                }
                return element;
            } else {
                return null;
            }
        }

        protected ByteBuffer buffer(int size) {
            return ByteBuffer.allocate(size).order(source.littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        }
    }
}

/*
 * Reads a MAT-file held in a ByteBufferArray. readHeader parses the fixed header and sets the byte
 * order, and it must run first, since isLittleEndian and readNext depend on the indicator it
 * stores. readNext then walks the top-level data elements one at a time, copying each payload into
 * its own heap buffer. Each DataElement carries type, size and padding; compressed ones expand
 * through MatCompressReader, and matrix ones are parsed by MatMatrix. The two enums map the
 * format's numeric type and class codes to constants by position.
 */
package csl.dataproc.matlab;

import csl.dataproc.tgls.util.ByteBufferArray;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.function.Function;

public class MatFileReader implements Closeable {
    protected ByteBufferArray data;
    protected String descriptiveText;
    protected long subsysDataOffset;
    protected short version;
    protected String endianIndicator;

    public MatFileReader(ByteBufferArray data) {
        this.data = data;
    }

    /**
     * Header layout as read: 116 bytes of text, an 8-byte subsystem offset, a 2-byte version and
     * two indicator characters. The numeric fields are first read in whatever order data already
     * has. When the indicator is IM, the order switches to little-endian and both fields are
     * reread from the saved position. Either way, data is left just after the header.
     */
    public void readHeader() {
        ByteBuffer desc = ByteBuffer.allocate(116);
        data.get(desc);
        desc.flip();
        descriptiveText = StandardCharsets.UTF_8.decode(desc).toString();

        long offsetPos = data.position();
        subsysDataOffset = data.getLong();
        version = data.getShort();

        char endian1 = (char) data.get();
        char endian2 = (char) data.get();
        endianIndicator = "" + endian1 + endian2;

        if (isLittleEndian()) {
            data.order(ByteOrder.LITTLE_ENDIAN);
            data.position(offsetPos);
            subsysDataOffset = data.getLong();
            version = data.getShort();
            data.getShort(); //skip endian
        } else {
            data.order(ByteOrder.BIG_ENDIAN);
        }
    }

    /**
     * Throws NullPointerException if called before readHeader has set the indicator.
     */
    public boolean isLittleEndian() {
        return endianIndicator.equals("IM");
    }

    public ByteBufferArray getData() {
        return data;
    }

    public String getDescriptiveText() {
        return descriptiveText;
    }

    public long getSubsysDataOffset() {
        return subsysDataOffset;
    }

    public short getVersion() {
        return version;
    }

    public String getEndianIndicator() {
        return endianIndicator;
    }

    @Override
    public void close() throws IOException {
        data.close();
    }

    /**
     * Returns null once the position reaches the limit. A zero half marks a full 8-byte tag;
     * otherwise it is a small 4-byte tag whose payload sits in the next 4 bytes. Full elements are
     * checked against the bytes left before any copy, so a negative or oversized size fails with
     * IllegalStateException.
     */
    public DataElement readNext() {
        if (data.position() < data.limit()) {
            DataElement element = new DataElement();
            element.littleEndian = isLittleEndian();
            element.offset = data.position();
            short f = data.getShort();
            short s = data.getShort();
            if (f == 0 || s == 0) {
                element.small = false;

                data.position(data.position() - 4);
                element.type = getDataType(data.getInt());
                element.size = data.getInt();

                // Compressed payloads use alignment 1, meaning no padding, so the next tag follows
                // right after them. Others round up to 8: size 13 gives padding 3 and 16 bytes
                // copied.
                element.setPaddingWithAlignment(element.type == DataType.miCompressed ? 1 : 8);
                // The sum is taken in long so that a size near Integer.MAX_VALUE cannot wrap.
                if (element.size < 0 || (long) element.size + element.padding > data.limit() - data.position()) {
                    throw new IllegalStateException("invalid element size: " + element.size);
                }
                // dataLimit includes the padding, so after the get the position sits on the next
                // tag.
                element.setData(buffer(element.dataLimit()), element.dataLimit());

                data.get(element.data);
                element.data.flip();
            } else {
                element.small = true;
                element.size = isLittleEndian() ? s : f;
                element.type = getDataType(isLittleEndian() ? f : s);

                element.setPaddingWithAlignment(4);

                // A small payload always fills 4 bytes, whatever its size.
                element.setData(buffer(4), 4);

                data.get(element.data);
                element.data.flip();
            }
            return element;
        } else {
            return null;
        }
    }

    /**
     * Gives a fresh heap buffer in the file's byte order, separate from the shared data.
     */
    protected ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(isLittleEndian() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }

    /**
     * Codes start at 1 and the constants are declared in code order, so code n maps to ordinal
     * n-1. Code 0 or a code above 18 throws ArrayIndexOutOfBoundsException.
     */
    public static DataType getDataType(int dataType) {
        return DataType.values()[dataType - 1];
    }
    /**
     * Same scheme for array classes, with codes 1 to 15.
     */
    public static ArrayType getArrayType(int arrayType) {
        return ArrayType.values()[arrayType - 1];
    }

    /**
     * One tagged element. offset is where its tag began, size is the payload length without
     * padding, and data holds the payload and then the padding, starting at dataStartPosition.
     */
    public static class DataElement {
        public boolean littleEndian;
        public long offset;
        public DataType type;
        public int size;
        public int dataStartPosition;
        public ByteBuffer data;
        public boolean small;
        public int padding;

        /**
         * Records the buffer's current position as the payload start; limit is an absolute index
         * in data, not relative to that start.
         */
        public void setData(ByteBuffer data, int limit) {
            data.limit(limit);
            this.data = data;
            this.dataStartPosition = data.position();
        }

        /**
         * Rounds size up to a multiple of alignment: size 5 with alignment 8 gives padding 3, and
         * size 16 gives 0.
         */
        public void setPaddingWithAlignment(int alignment) {
            int mod = size % alignment;
            if (mod == 0) {
                padding = 0;
            } else {
                padding = alignment - mod;
            }
        }

        public int dataLimit() {
            return size + padding;
        }

        /**
         * Counts bytes consumed from the payload start against size, so padding is never read as
         * payload.
         */
        public boolean hasRemaining() {
            return data.position() - dataStartPosition < size;
        }

        /**
         * The processor returns false to stop after the current sub-element.
         */
        public void uncompress(Function<DataElement, Boolean> processor) {
            new MatCompressReader(this, processor).uncompress();
        }

        public void uncompressEach(Consumer<DataElement> processor) {
            uncompress(c -> {
                processor.accept(c);
                return true;
            });
        }

        public int readInt() {
            return readInt(data);
        }

        /**
         * Reads one value at the current position and widens it to int by element type. Unsigned
         * 8- and 16-bit values are masked to non-negative, floating values truncate, and 64-bit
         * values keep their low 32 bits. A uint32 above Integer.MAX_VALUE comes out negative.
         * Types with no case, such as miMatrix, return -1 without moving the position.
         */
        protected int readInt(ByteBuffer data) {
            switch (type) {
                case miInt8:
                    return data.get();
                case miUint8:
                    return 0xff & data.get();
                case miInt16:
                    return data.getShort();
                case miUint16:
                    return 0xffff & data.getShort();
                case miInt32:
                    return data.getInt();
                case miUint32:
                    return (int) (0xffffffffL & data.getInt());
                case miSingle:
                    return (int) data.getFloat();
                case miDouble:
                    return (int) data.getDouble();
                case miInt64:
                    return (int) data.getLong();
                case miUint64:
                    return (int) data.getLong();
                case miUtf8:
                    return 0xff & data.get();
                case miUtf16:
                    return 0xffff & data.getChar();
                case miUtf32:
                    return (int) (0xffffffffL & data.getInt());
                default:
                    return -1;
            }
        }

        /**
         * Reads the first value and restores the caller's position afterwards.
         */
        public int toInt() {
            int pos = data.position();
            data.position(dataStartPosition);
            int i = readInt(data);
            data.position(pos);
            return i;
        }

        /**
         * Rewinds to the payload start, so parsing begins at the top whatever was read before, and
         * then advances data as sub-elements are consumed. Returns null for any type other than
         * miMatrix.
         */
        public MatMatrix toMatrix() {
            if (type.equals(DataType.miMatrix)) {
                data.position(dataStartPosition);
                return new MatMatrix.MatMatrixReader(this).read();
            } else {
                return null;
            }
        }
    }

    /**
     * Constant order follows codes 1 to 18 and must not change, since getDataType indexes by
     * position. size is bytes per value, or -1 where not fixed.
     */
    public enum DataType {
        miInt8(1, true, true, 1),
        miUint8(2, false, true, 1),
        miInt16(3, true, true, 2),
        miUint16(4, false, true, 2),
        miInt32(5, true, true, 4),
        miUint32(6, false, true, 4),
        miSingle(7, true, true, 4),
        reserved1(8, false,false, -1),
        miDouble(9, true, true, 8),
        reserved2(10, false,false, -1),
        reserved3(11, false, false, -1),
        miInt64(12, true, true, 8),
        miUint64(13, false, true, 8),
        miMatrix(14, false, false, -1),
        miCompressed(15, false, false, -1),
        miUtf8(16, false, false, 1),
        miUtf16(17, false, false, 2),
        miUtf32(18, false, false, 4);
        int index;
        boolean signed;
        boolean numeric;
        int size;
        DataType(int index, boolean signed, boolean numeric, int size) {
            this.index = index;
            this.signed = signed;
            this.numeric = numeric;
            this.size = size;
        }

        public int getIndex() {
            return index;
        }

        public boolean isSigned() {
            return signed;
        }

        public boolean isNumeric() {
            return numeric;
        }

        public int getSize() {
            return size;
        }
    }

    /**
     * Declared in code order 1 to 15 for getArrayType; numeric and character decide which subclass
     * MatMatrix.toActualType picks.
     */
    public enum ArrayType {
        mxCellClass(1, false, false),
        mxStructClass(2, false, false),
        mxObjectClass(3, false, false),
        mxCharClass(4, false, true),
        mxSparseClass(5, false, false),
        mxDoubleClass(6, true, false),
        mxSingleClass(7, true, false),
        mxInt8Class(8, true, false),
        mxUint8Class(9, true, false),
        mxInt16Class(10, true, false),
        mxUint16Class(11, true, false),
        mxInt32Class(12, true, false),
        mxUint32Class(13, true, false),
        mxInt64Class(14, true, false),
        mxUint64Class(15, true, false);
        int index;
        boolean numeric;
        boolean character;
        ArrayType(int index, boolean numeric, boolean character) {
            this.index = index;
            this.numeric = numeric;
            this.character = character;
        }

        public int getIndex() {
            return index;
        }

        public boolean isNumeric() {
            return numeric;
        }

        public boolean isCharacter() {
            return character;
        }
    }
}

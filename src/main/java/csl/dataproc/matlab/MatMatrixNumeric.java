/*
 * Decodes the numeric and character data of a MAT-file array and turns it into doubles or strings.
 * read consumes the dimensions, name, real part and, for complex arrays with bytes left, the
 * imaginary part, in that order. readArray stores each part as a Java primitive array chosen by
 * its element type, so unsigned types sit in signed arrays until asDoubleArray masks them.
 * asDoubleArray and toStringData fetch every element through the overridable at methods, which
 * return 0 past the end of a short array. A subclass can override them to remap indexes.
 */
package csl.dataproc.matlab;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MatMatrixNumeric extends MatMatrix {
    /** dependent on realType */
    public Object realArray;
    public MatFileReader.DataType realType;
    /**
     * Null unless read found an imaginary part; toImaginaryPartDoubleArray tests this field, not
     * the complex flag.
     */
    public Object imaginaryArray;
    public MatFileReader.DataType imaginaryType;

    public MatMatrixNumeric(MatFileReader.ArrayType type, boolean complex, boolean global, boolean logical, int nonZeroSize) {
        super(type, complex, global, logical, nonZeroSize);
    }

    @Override
    public void read(MatMatrixReader r) {
        this.readDimensions(r.readNext());
        this.readName(r.readNext());
        this.readRealPart(r.readNext());
        // The remaining-bytes check lets a complex array whose source ends after the real part
        // load with imaginaryArray left null.
        if (this.complex && r.getSource().hasRemaining()) {
            this.readImaginaryPart(r.readNext());
        }
    }

    public void readRealPart(MatFileReader.DataElement next) {
        this.realType = next.type;
        this.realArray = this.readArray(next);
    }

    public void readImaginaryPart(MatFileReader.DataElement next) {
        this.imaginaryType = next.type;
        this.imaginaryArray = this.readArray(next);
    }

    /**
     * Returns a primitive array holding at most arraySize() elements and at most as many as the
     * element's remaining bytes allow; e.g. arraySize 10 with 24 bytes of miDouble gives a
     * double[3]. Unhandled types return null without consuming data.
     */
    public Object readArray(MatFileReader.DataElement next) {
        int arraySize = arraySize();
        switch (next.type) {
            case miInt8:
            case miUint8: {
                byte[] array = new byte[capacity(arraySize, next, 1)];
                // hasRemaining is checked as well as the length so a short element leaves the tail
                // of the array at 0 instead of failing.
                for (int i = 0; next.hasRemaining() && i < array.length; ++i) {
                    array[i] = next.data.get();
                }
                return array;
            }
            case miInt16:
            case miUint16: {
                short[] array = new short[capacity(arraySize, next, 2)];
                for (int i = 0; next.hasRemaining() && i < array.length; ++i) {
                    array[i] = next.data.getShort();
                }
                return array;
            }

            case miInt32:
            case miUint32: {
                int[] array = new int[capacity(arraySize, next, 4)];
                for (int i = 0; next.hasRemaining() && i < array.length; ++i) {
                    array[i] = next.data.getInt();
                }
                return array;
            }

            case miSingle: {
                float[] array = new float[capacity(arraySize, next, 4)];
                for (int i = 0; next.hasRemaining() && i < array.length; ++i) {
                    array[i] = next.data.getFloat();
                }
                return array;
            }
            case miDouble: {
                double[] array = new double[capacity(arraySize, next, 8)];
                for (int i = 0; next.hasRemaining() && i < array.length; ++i) {
                    array[i] = next.data.getDouble();
                }
                return array;
            }

            case miInt64:
            case miUint64: {
                long[] array = new long[capacity(arraySize, next, 8)];
                for (int i = 0; next.hasRemaining() && i < array.length; ++i) {
                    array[i] = next.data.getLong();
                }
                return array;
            }

            // UTF-8 code units are kept as raw bytes; toStringData decodes them per row.
            case miUtf8: {
                byte[] array = new byte[capacity(arraySize, next, 1)];
                for (int i = 0; next.hasRemaining() && i < array.length; ++i) {
                    array[i] = next.data.get();
                }
                return array;
            }
            case miUtf16: {
                char[] array = new char[capacity(arraySize, next, 2)];
                for (int i = 0; next.hasRemaining() && i < array.length; ++i) {
                    array[i] = next.data.getChar();
                }
                return array;
            }
            case miUtf32: {
                int[] array = new int[capacity(arraySize, next, 4)];
                for (int i = 0; next.hasRemaining() && i < array.length; ++i) {
                    array[i] = next.data.getInt();
                }
                return array;
            }

            default:
                return null;
        }
    }

    /**
     * Integer division drops a trailing partial element: 7 bytes of miInt16 allow 3 values.
     */
    private static int capacity(int size, MatFileReader.DataElement next, int elementBytes) {
        return Math.min(size, next.data.remaining() / elementBytes);
    }

    /**
     * Requires read to have set realType; switching on a null enum throws NullPointerException.
     */
    public double[] toRealPartDoubleArray() {
        return asDoubleArray(realArray, realType);
    }

    public double[] toImaginaryPartDoubleArray() {
        return imaginaryArray == null ? null :
                asDoubleArray(imaginaryArray, imaginaryType);
    }

    /**
     * Always returns an array of totalSize doubles, whatever the length of the source; missing
     * entries come back as 0 through at. Returns null for types it does not handle. The cast must
     * match the array readArray built for the same type.
     */
    public double[] asDoubleArray(Object array, MatFileReader.DataType type) {
        switch (type) {
            case miInt8: {
                double[] result = new double[this.totalSize];
                byte[] src = (byte[]) array;
                for (int i = 0, l = totalSize; i < l; ++i) {
                    result[i] = at(src, i);
                }
                return result;
            }
            case miUint8: {
                double[] result = new double[this.totalSize];
                byte[] src = (byte[]) array;
                for (int i = 0, l = totalSize; i < l; ++i) {
                    // Masking undoes the sign extension of at: byte -1 becomes 255.
                    result[i] = 0xff & at(src, i);
                }
                return result;
            }

            case miInt16: {
                double[] result = new double[this.totalSize];
                short[] src = (short[]) array;
                for (int i = 0, l = totalSize; i < l; ++i) {
                    result[i] = at(src, i);
                }
                return result;
            }
            case miUint16: {
                double[] result = new double[this.totalSize];
                short[] src = (short[]) array;
                for (int i = 0, l = totalSize; i < l; ++i) {
                    result[i] = 0xffff & at(src, i);
                }
                return result;
            }

            case miInt32: {
                double[] result = new double[this.totalSize];
                int[] src = (int[]) array;
                for (int i = 0, l = totalSize; i < l; ++i) {
                    result[i] = at(src, i);
                }
                return result;
            }
            case miUint32: {
                double[] result = new double[this.totalSize];
                int[] src = (int[]) array;
                for (int i = 0, l = totalSize; i < l; ++i) {
                    // The long mask keeps 32 bits unsigned: int -1 becomes 4294967295.
                    result[i] = 0xFFFF_FFFFL & at(src, i);
                }
                return result;
            }

            case miSingle: {
                double[] result = new double[this.totalSize];
                float[] src = (float[]) array;
                for (int i = 0, l = totalSize; i < l; ++i) {
                    result[i] = at(src, i);
                }
                return result;
            }

            case miDouble: {
                double[] result = new double[this.totalSize];
                double[] src = (double[]) array;
                for (int i = 0, l = totalSize; i < l; ++i) {
                    result[i] = at(src, i);
                }
                return result;
            }

            case miInt64: {
                double[] result = new double[this.totalSize];
                long[] src = (long[]) array;
                for (int i = 0, l = totalSize; i < l; ++i) {
                    result[i] = at(src, i);
                }
                return result;
            }
            case miUint64: {
                double[] result = new double[this.totalSize];
                long[] src = (long[]) array;
                for (int i = 0, l = totalSize; i < l; ++i) {
                    long n = at(src, i);
                    // A negative long is a value of 2^63 or more. The low 63 bits are added to
                    // 2^62*2 = 2^63 in BigDecimal, which avoids long overflow. For example, -1
                    // gives 2^63-1 + 2^63 = 2^64-1, about 1.8446744073709552E19 as a double.
                    if (n < 0) { //MSB is sign bit
                        result[i] = BigDecimal.valueOf(0x7FFFFFFFFFFFFFFFL & n)
                            .add(BigDecimal.valueOf(0x4000_0000_0000_0000L).multiply(BigDecimal.valueOf(2)))
                            .doubleValue();
                    } else {
                        result[i] = n;
                    }
                }
                return result;
            }

            case miUtf8: {
                double[] result = new double[this.totalSize];
                byte[] src = (byte[]) array;
                for (int i = 0, l = totalSize; i < l; ++i) {
                    // UTF-8 bytes become their unsigned code-unit values, not decoded characters.
                    result[i] = 0xff & at(src, i);
                }
                return result;
            }
            case miUtf16: {
                double[] result = new double[this.totalSize];
                char[] src = (char[]) array;
                for (int i = 0, l = totalSize; i < l; ++i) {
                    result[i] = 0xffff & at(src, i);
                }
                return result;
            }
            case miUtf32: {
                double[] result = new double[this.totalSize];
                int[] src = (int[]) array;
                for (int i = 0, l = totalSize; i < l; ++i) {
                    result[i] = 0xFFFF_FFFFL & at(src, i);
                }
                return result;
            }

            default:
                return null;
        }
    }

    /**
     * Inverts getArrayIndex, reading dimensionDividers[i] as the stride of dimension i; the table
     * needs dimensions.length+1 entries. For example, with dividers {1,3,12}, index 7 gives 7%3/1
     * = 1 and 7%12/3 = 2, so (1,2).
     */
    public int[] getDims(int arrayIndex) {
        int dims = this.dimensions.length;
        int[] ds = new int[dims];
        for (int i = 0; i < dims; ++i) {
            int n = arrayIndex;
            n %= this.dimensionDividers[i + 1];
            n /= this.dimensionDividers[i];
            ds[i] = n;
        }
        return ds;
    }

    /**
     * Sums index times stride per dimension; with dividers {1,3,12}, (1,2) gives 1*1 + 2*3 = 7.
     * Extra indexes still read dimensionDividers, so callers pass no more than that table covers.
     */
    public int getArrayIndex(int... dimIndexes) {
        int idx = 0;
        for (int i = 0, l = dimIndexes.length; i < l; ++i) {
            int di = dimIndexes[i];
            idx += di * this.dimensionDividers[i];
        }
        return idx;
    }

    /**
     * Bounds-checked element fetch: an index past the stored data reads as 0, so truncated data
     * still yields totalSize values.
     */
    protected int at(byte[] src, int i) {
        return i < src.length ? src[i] : 0;
    }
    protected int at(short[] src, int i) {
        return i < src.length ? src[i] : 0;
    }
    protected int at(char[] src, int i) {
        return i < src.length ? src[i] : 0;
    }
    protected int at(int[] src, int i) {
        return i < src.length ? src[i] : 0;
    }
    protected long at(long[] src, int i) {
        return i < src.length ? src[i] : 0;
    }
    protected float at(float[] src, int i) {
        return i < src.length ? src[i] : 0;
    }
    protected double at(double[] src, int i) {
        return i < src.length ? src[i] : 0;
    }

    @Override
    public String toStringContent() {
        return super.toStringContent() +
                ", realType=" + realType + (imaginaryType != null ? ", imagType=" + imaginaryType : "");
    }

    /**
     * Joins each row of a character array into one string, taking dimension 0 as rows, 1 as
     * columns and 2 as pages. A 2x3 array gives two 3-character strings ordered page by page, then
     * row by row. Non-character types give an empty list.
     */
    public List<String> toStringData() {
        int arrays = (this.dimensions.length >= 3 ? this.dimensions[2] : 1);
        int cols = (this.dimensions.length >= 2 ? this.dimensions[1] : 1);
        int rows = this.dimensions[0];
        Object array = this.realArray;
        switch (this.realType) {
            case miUtf8: {
                // One buffer of one row's width is reused: flip limits decoding to the bytes just
                // put, and clear rewinds for the next row.
                ByteBuffer buffer = ByteBuffer.wrap(new byte[cols]);
                byte[] src = (byte[]) array;
                ArrayList<String> ss = new ArrayList<>(this.totalSize / cols);
                for (int a = 0; a < arrays; ++a) {
                    for (int r = 0; r < rows; ++r) {
                        for (int c = 0; c < cols; ++c) {
                            buffer.put((byte) at(src, this.getArrayIndex(r, c, a)));
                        }
                        buffer.flip();
                        ss.add(StandardCharsets.UTF_8.decode(buffer).toString());
                        buffer.clear();
                    }
                }
                return ss;
            }
            case miUtf16: {
                char[] src = (char[]) array;
                CharBuffer buffer = CharBuffer.wrap(new char[cols]);
                ArrayList<String> ss = new ArrayList<>(this.totalSize / cols);
                for (int a = 0; a < arrays; ++a) {
                    for (int r = 0; r < rows; ++r) {
                        for (int c = 0; c < cols; ++c) {
                            buffer.put((char) at(src, this.getArrayIndex(r, c, a)));
                        }
                        buffer.flip();
                        ss.add(buffer.toString());
                        buffer.clear();
                    }
                }
                return ss;
            }
            case miUtf32: {
                // putInt writes big-endian, since a wrapped ByteBuffer starts in that order, so
                // each 4-byte group is decoded as UTF-32 code points.
                ByteBuffer buffer = ByteBuffer.wrap(new byte[cols * 4]);
                int[] src = (int[]) array;
                ArrayList<String> ss = new ArrayList<>(this.totalSize / cols);
                for (int a = 0; a < arrays; ++a) {
                    for (int r = 0; r < rows; ++r) {
                        for (int c = 0; c < cols; ++c) {
                            buffer.putInt(at(src, this.getArrayIndex(r, c, a)));
                        }
                        buffer.flip();
                        ss.add(Charset.forName("UTF32").decode(buffer).toString());
                        buffer.clear();
                    }
                }
                return ss;
            }
            default: {
                return Collections.emptyList();
            }
        }
    }
}

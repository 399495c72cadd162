/*
 * Holds a sparse MAT-file array: only nonZeroSize values are stored, with the row of each in
 * rowIndex and, per column, a range of positions in columnIndex. Reading adds the two index
 * elements between the name and the real part. The at overrides map each dense index to a stored
 * position, so the inherited asDoubleArray and toStringData yield full dense arrays with 0 for
 * entries not stored.
 */
package csl.dataproc.matlab;

public class MatMatrixNumericSparse extends MatMatrixNumeric {
    /** nonZeroSize; index of values */
    public int[] rowIndex;
    /** dimension[1]+1; column c's entries on rowIndex/values are from columnIndex[c] up to columnIndex[c+1] */
    public int[] columnIndex;

    public MatMatrixNumericSparse(MatFileReader.ArrayType type, boolean complex, boolean global, boolean logical, int nonZeroSize) {
        super(type, complex, global, logical, nonZeroSize);
    }

    @Override
    public int arraySize() {
        return nonZeroSize;
    }

    @Override
    public void read(MatMatrixReader r) {
        this.readDimensions(r.readNext());
        this.readName(r.readNext());
        this.readRowIndex(r.readNext());
        this.readColumnIndex(r.readNext());
        this.readRealPart(r.readNext());
        if (this.complex && r.getSource().hasRemaining()) {
            this.readImaginaryPart(r.readNext());
        }
    }

    public void readRowIndex(MatFileReader.DataElement next) {
        // Capped by both nonZeroSize and the 4-byte ints actually present.
        int[] array = new int[Math.min(nonZeroSize, next.data.remaining() / 4)];
        for (int i = 0; next.hasRemaining() && i < array.length; ++i) {
            array[i] = next.readInt();
        }
        this.rowIndex = array;
    }

    public void readColumnIndex(MatFileReader.DataElement next) {
        // For a 2-D array, dimensions[1]+1 entries; with fewer than two dimensions only one entry
        // is kept.
        int[] array = new int[Math.min(dimensions.length >= 2 ? dimensions[1] + 1 : 1, next.data.remaining() / 4)];
        for (int i = 0; next.hasRemaining() && i < array.length; ++i) {
            array[i] = next.readInt();
        }
        this.columnIndex = array;
    }

    /**
     * Finds the stored position of a dense index, or -1 if the entry is not stored and so is zero.
     * It scans rowIndex for the row and accepts a match only if the position lies within that
     * column's range. With columnIndex {0,1,3} and rowIndex {2,0,2}, element (row 2, col 1)
     * rejects position 0, which is outside [1,3), and returns 2. Each call is linear in the stored
     * count.
     */
    public int sparseIndex(int arrayIndex) {
        int[] ds = getDims(arrayIndex);
        int row = ds[0];
        for (int i = 0, l = rowIndex.length; i< l; ++i) {
            if (rowIndex[i] == row) {
                int col = ds[1];
                if (col + 1 < columnIndex.length && columnIndex[col] <= i && i < columnIndex[col + 1]) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected int at(byte[] src, int i) {
        // Both checks are needed: -1 means an implicit zero, and the value array may be shorter
        // than rowIndex.
        int idx = sparseIndex(i);
        if (idx != -1 && idx < src.length) {
            return src[idx];
        } else {
            return 0;
        }
    }

    @Override
    protected int at(short[] src, int i) {
        int idx = sparseIndex(i);
        if (idx != -1 && idx < src.length) {
            return src[idx];
        } else {
            return 0;
        }
    }

    @Override
    protected int at(char[] src, int i) {
        int idx = sparseIndex(i);
        if (idx != -1 && idx < src.length) {
            return src[idx];
        } else {
            return 0;
        }
    }

    @Override
    protected int at(int[] src, int i) {
        int idx = sparseIndex(i);
        if (idx != -1 && idx < src.length) {
            return src[idx];
        } else {
            return 0;
        }
    }

    @Override
    protected long at(long[] src, int i) {
        int idx = sparseIndex(i);
        if (idx != -1 && idx < src.length) {
            return src[idx];
        } else {
            return 0;
        }
    }

    @Override
    protected float at(float[] src, int i) {
        int idx = sparseIndex(i);
        if (idx != -1 && idx < src.length) {
            return src[idx];
        } else {
            return 0;
        }
    }

    @Override
    protected double at(double[] src, int i) {
        int idx = sparseIndex(i);
        if (idx != -1 && idx < src.length) {
            return src[idx];
        } else {
            return 0;
        }
    }
}

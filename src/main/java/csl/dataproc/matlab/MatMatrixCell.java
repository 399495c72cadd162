/*
 * Cell-array matrix: after the usual dimensions and name, each remaining sub-element of the source
 * is parsed as a nested matrix into cells.
 */
package csl.dataproc.matlab;

import java.util.ArrayList;
import java.util.List;

public class MatMatrixCell extends MatMatrix {
    public List<MatMatrix> cells;

    public MatMatrixCell(MatFileReader.ArrayType type, boolean complex, boolean global, boolean logical, int nonZeroSize) {
        super(type, complex, global, logical, nonZeroSize);
    }

    @Override
    public void read(MatMatrixReader reader) {
        readDimensions(reader.readNext());
        readName(reader.readNext());

        cells = readCells(reader);
    }

    /**
     * Loops until the source payload is consumed. Each sub-element gets its own MatMatrixReader,
     * so nested cells recurse through read. The list is trimmed to its final size.
     */
    public static List<MatMatrix> readCells(MatMatrixReader reader) {
        ArrayList<MatMatrix> cells = new ArrayList<>();
        while (reader.getSource().hasRemaining()) {
            MatFileReader.DataElement subElement = reader.readNext();
            MatMatrix actual = new MatMatrixReader(subElement).read();
            if (actual != null) {
                cells.add(actual);
            }
        }
        cells.trimToSize();
        return cells;
    }

    @Override
    public String toStringContent() {
        return super.toStringContent() + ", cells=" + cells;
    }
}

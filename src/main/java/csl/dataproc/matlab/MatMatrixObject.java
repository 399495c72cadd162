/*
 * Reads a MAT-file object, a structure preceded by a class-name element. Elements are consumed in
 * the order dimensions, name, class name, field name length, field names, then field values.
 */
package csl.dataproc.matlab;

public class MatMatrixObject extends MatMatrixStructure {
    public String className;

    public MatMatrixObject(MatFileReader.ArrayType type, boolean complex, boolean global, boolean logical, int nonZeroSize) {
        super(type, complex, global, logical, nonZeroSize);
    }

    @Override
    public void read(MatMatrixReader r) {
        this.readDimensions(r.readNext());
        this.readName(r.readNext());
        this.readClassName(r.readNext());
        this.readFieldNameLength(r.readNext());
        this.readFieldNames(r.readNext());
        this.cells = MatMatrixCell.readCells(r);
    }

    public void readClassName(MatFileReader.DataElement next) {
        this.className = readString(next);
    }
}

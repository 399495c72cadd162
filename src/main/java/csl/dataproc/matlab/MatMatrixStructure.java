/*
 * Reads a MAT-file structure: field names sit in fixed-width, zero-padded slots, followed by one
 * sub-array per field per element. read consumes the elements in that order and leaves the values
 * to MatMatrixCell.readCells. toMaps then regroups the flat cells list into one field-name map per
 * structure element.
 */
package csl.dataproc.matlab;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatMatrixStructure extends MatMatrix {
    /**
     * Width in bytes of every name slot; readFieldNames depends on it, so it must be read first.
     */
    public int fieldNameLength;
    public List<String> fieldNames;
    public List<MatMatrix> cells;

    public MatMatrixStructure(MatFileReader.ArrayType type, boolean complex, boolean global, boolean logical, int nonZeroSize) {
        super(type, complex, global, logical, nonZeroSize);
    }

    @Override
    public void read(MatMatrix.MatMatrixReader r) {
        this.readDimensions(r.readNext());
        this.readName(r.readNext());
        this.readFieldNameLength(r.readNext());
        this.readFieldNames(r.readNext());
        this.cells = MatMatrixCell.readCells(r);
    }

    public void readFieldNameLength(MatFileReader.DataElement next) {
        this.fieldNameLength = next.readInt();
    }

    /**
     * Cuts the element into slots of fieldNameLength bytes. Each slot is consumed in full, but
     * bytes from its first zero onward are dropped. With width 8, "ab" plus six zeros then "cd"
     * plus six zeros gives "ab" and "cd".
     */
    public void readFieldNames(MatFileReader.DataElement next) {
        ArrayList<String> names = new ArrayList<>();
        while (next.hasRemaining()) {
            ByteBuffer charBuf = ByteBuffer.allocate(Math.min(fieldNameLength, next.data.remaining()));
            boolean end = false;
            for (int i = 0; i < fieldNameLength && next.hasRemaining(); ++i) {
                byte b = next.data.get();
                if (b == 0) {
                    end = true;
                }
                if (!end) {
                    charBuf.put(b);
                }
            }
            charBuf.flip();
            names.add(StandardCharsets.UTF_8.decode(charBuf).toString());
        }
        names.trimToSize();
        this.fieldNames = names;
    }

    @Override
    public String toStringContent() {
        return super.toStringContent() +
                ", fields=" + fieldNames +
                ", cells=" + cells;
    }

    /**
     * Assigns cells to field names in cycles; each full cycle closes one map. With fields [x,y]
     * and 5 cells, it gives {x,y}, {x,y} and a final partial {x}, which is kept by the trailing
     * check.
     */
    public List<Map<String, MatMatrix>> toMaps() {
        int fld = 0;
        int fields = fieldNames.size();
        List<Map<String, MatMatrix>> result = new ArrayList<>(fields == 0 ? 0 : cells.size() / fields);
        Map<String, MatMatrix> map = new HashMap<>(fields);
        for (MatMatrix cell : cells) {
            String name = fieldNames.get(fld);
            map.put(name, cell);
            if (++fld >= fields) {
                result.add(map);
                map = new HashMap<>(fields);
                fld = 0;
            }
        }
        if (!map.isEmpty()) {
            result.add(map);
        }
        return result;
    }
}

package csl.dataproc.plot;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

/** an assoc-list data to feed to the plotter, which is also an array2D list */
public class PlotterData extends AbstractList<List<Object>> {
    /** data rows */
    protected ArrayList<List<Object>> data;
    /** (optional) accessor objects column-wise operation */
    protected ArrayList<PlotterDataColumn> columns;
    /** the max size of the column */
    protected int columnSize;

    public static PlotterData create() {
        return new PlotterData();
    }

    public static PlotterData create(int capacity) {
        return new PlotterData(capacity);
    }

    public PlotterData() {
        data = new ArrayList<>();
        columns = new ArrayList<>();
    }

    public PlotterData(int capacity) {
        data = new ArrayList<>(capacity);
        columns = new ArrayList<>(capacity);
    }

    //Array2D-like accesor

    /** get a row list at the index */
    public List<Object> get(int index) {
        return data.get(index);
    }

    /** get size of rows (normally should be the number of rows of an accessor first dimentional ) */
    public int size() {
        return data.size();
    }

    /** add a row */
    public boolean add(List<Object> objects) {
        updateColumnSize(objects);
        return data.add(objects);
    }

    /** add a row at the index */
    public void add(int index, List<Object> element) {
        updateColumnSize(element);
        data.add(index, element);
        columns.stream()
                .filter(c -> c.getRowIndex() >= index)
                .forEach(PlotterDataColumn::shiftRowIndex);
    }

    /** update column size */
    protected void updateColumnSize(List<Object> es) {
        if (es != null) {
            columnSize = Math.max(columnSize, es.size());
        }
    }

    /** get the column size */
    public int getColumnSize() {
        return columnSize;
    }
    /** get the row size */
    public int getRowSize() {
        return size();
    }

    /** get the zero to fill the cell */
    public Object getZero() {
        return 0.0;
    }

    //builder accessors

    /** get row at the row index.
     * if the index exceeds the row size, adds empty rows */
    public List<Object> getRow(int row) {
        int cols = getColumnSize();
        for (int r = getRowSize(); r <= row; ++r) {
            data.add(new ArrayList<>(cols));
        }
        return data.get(row);
    }

    /** get a cell at the row,col */
    public Object getCell(int row, int col) {
        // Out-of-range reads return getZero() and leave the data unchanged, unlike getRow.
        if (row >= data.size()) {
            return getZero();
        }
        List<Object> rowList = data.get(row);
        if (col >= rowList.size()) {
            return getZero();
        }
        return rowList.get(col);
    }

    /** set a cell at the row,col,
     * if the row index exceeds the row size, it adds some empty rows.
     * in addition, if the col index exceeds the last column, it adds some empty(zero) cells.
    */
    public <E> PlotterData setCell(int row, int col, E e) {
        // The row is created first, then padded with zeros up to col. For example, col=3 on a row
        // of size 1 adds cells 1..3 before cell 3 is overwritten.
        List<Object> rowList = getRow(row);
        for (int c = rowList.size(); c <= col; ++c) {
            rowList.add(getZero());
        }
        rowList.set(col, e);
        // Runs after padding so columnSize reflects the grown row.
        updateColumnSize(rowList);
        return this;
    }

    /** similar to setCell, but when the col index is not greater than the last column,
     *  this adds a cell at col */
    public <E> PlotterData addCell(int row, int col, E e) {
        List<Object> rowList = getRow(row);
        // Pads only up to col-1. If col is within the row, the existing cells from col onward
        // shift right rather than being overwritten.
        for (int c = rowList.size(); c < col; ++c) {
            rowList.add(c, getZero());
        }
        rowList.add(col, e);
        updateColumnSize(rowList);
        return this;
    }

    /** fill and expands the whole data with the value */
    public <E> PlotterData fillCell(int rowSize, int colSize, E e) {
        // Goes through setCell, so cells outside rowSize x colSize are kept and rows or columns
        // only grow.
        for (int r = 0; r < rowSize; ++r) {
            for (int c = 0; c < colSize; ++c) {
                this.setCell(r, c, e);
            }
        }
        return this;
    }

    //column accessors

    /** get a column accessor at the index */
    public PlotterDataColumn getColumn(int col) {
        // Accessors are created lazily and only up to columnSize-1. A col that is neither below
        // columnSize nor already in the list makes columns.get throw IndexOutOfBoundsException.
        int c = columns.size();
        int cs = Math.min(columnSize - 1, col);
        for (; c <= cs; ++c) {
            columns.add(new PlotterDataColumn(this, c));
        }
        return columns.get(col);
    }

    public PlotterDataColumn getColumnFirst() {
        return getColumn(0);
    }

    public PlotterDataColumn getColumnLast() {
        // With no columns this asks for index 0 rather than -1.
        return getColumn(Math.max(0, getColumnSize() - 1));
    }

    /** add a new column and returns it */
    public <E> PlotterDataColumn addColumn() {
        int i = getColumnSize();
        // fillRest starts at row 0, so every existing row gets a zero appended before the accessor
        // is rewound for the caller. This relies on every row already holding exactly i cells; a
        // shorter row is padded by setCell instead.
        PlotterDataColumn col = new PlotterDataColumn(this, i)
                .fillRest(getZero()).moveRowFirst();
        // Materializes accessors 0..i-1 so the new one lands at list position i. With columnSize=3
        // and no accessors yet, this creates 0, 1 and 2, and the new column becomes the fourth
        // entry.
        if (i > 0) {
            getColumn(i - 1);
        }
        columns.add(col);
        // Set explicitly because an empty data set gets no cells from fillRest.
        this.columnSize = i + 1;
        return col;
    }

    /** shift cells and insert at the first position */
    public <E> PlotterDataColumn addColumnFirst() {
        int s = getColumnSize();
        int rs = getRowSize();
        // Each row receives a zero at position 0, and its existing cells move right by one.
        for (int r = 0; r < rs; ++r) {
            this.addCell(r, 0, getZero());
        }
        // Existing accessors must follow their cells, which moved one column to the right.
        columns.forEach(PlotterDataColumn::shiftColumnIndex);
        PlotterDataColumn col = new PlotterDataColumn(this, 0);
        columns.add(0, col);
        this.columnSize = s + 1;
        return col;
    }

    //row accessors

    /** add a row */
    public <E> PlotterData addRow(List<E> rows) {
        // The list is copied, so later changes to the caller's list do not affect the stored row.
        this.add(new ArrayList<>(rows));
        return this;
    }

    /** add a row at the first position */
    public <E> PlotterData addRowFirst(List<E> rows) {
        this.add(0, new ArrayList<>(rows));
        return this;
    }

    /** add a new row */
    public PlotterData addRow() {
        // Adds a row with no cells; reads return zero until cells are set.
        this.add(new ArrayList<>(getColumnSize()));
        return this;
    }

    /** add new row at the first position */
    public PlotterData addRowFirst() {
        this.add(0, new ArrayList<>(getColumnSize()));
        return this;
    }

    public interface IndexAndValue<E> {
        E apply(int row, int col, E e);
    }

    /**
     *  a column accessor: sets or updates cells of a column while moving its row index
     */
    public static class PlotterDataColumn {
        protected PlotterData owner;
        protected int rowIndex = 0;
        protected int columnIndex;

        public PlotterDataColumn(PlotterData owner, int columnIndex) {
            this.owner = owner;
            this.columnIndex = columnIndex;
        }

        public PlotterDataColumn(PlotterData owner, int rowIndex, int columnIndex) {
            this.owner = owner;
            this.rowIndex = rowIndex;
            this.columnIndex = columnIndex;
        }

        public PlotterDataColumn shiftColumnIndex() {
            columnIndex++;
            return this;
        }
        public PlotterDataColumn shiftRowIndex() {
            rowIndex++;
            return this;
        }

        public PlotterData end() {
            return owner;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public int getColumnIndex() {
            return columnIndex;
        }

        public PlotterDataColumn moveColumnNext() {
            return owner.getColumn(columnIndex + 1);
        }

        /** get the previous column */
        public PlotterDataColumn moveColumnPrevious() {
            return owner.getColumn(columnIndex - 1);
        }

        public PlotterDataColumn moveRowFirst() {
            rowIndex = 0;
            return this;
        }
        /** move the index to the last of the column (getRowSize() - 1) */
        public PlotterDataColumn moveRowLast() {
            // On empty data this gives -1.
            rowIndex = owner.getRowSize() - 1;
            return this;
        }

        /** move the index next to the last of the column (getRowSize()) */
        public PlotterDataColumn moveRowLastNext() {
            rowIndex = owner.getRowSize();
            return this;
        }

        /** increment rowIndex */
        public PlotterDataColumn moveRowNext() {
            rowIndex++;
            return this;
        }

        /** decrement rowIndex, but the index is always greater than or equal to 0 */
        public PlotterDataColumn moveRowPrevious() {
            rowIndex = Math.max(0, rowIndex - 1);
            return this;
        }

        /** sets the row index */
        public PlotterDataColumn moveRow(int row) {
            rowIndex = row;
            return this;
        }

        //set value and shift

        public <E> PlotterDataColumn set(E rowValue) {
            // Writing past the last row or column grows the owner. The cursor then advances, so
            // chained calls fill consecutive rows.
            owner.setCell(rowIndex, columnIndex, rowValue);
            rowIndex++;
            return this;
        }

        public <E> PlotterDataColumn setAll(List<E> rowValues) {
            rowValues.forEach(this::set);
            return this;
        }

        public <E> PlotterDataColumn setAll(E... rowValues) {
            Arrays.stream(rowValues).forEach(this::set);
            return this;
        }

        public <E> PlotterDataColumn set(Function<Integer, E> rowToValue) {
            // The function sees the row before the write advances it.
            return set(rowToValue.apply(rowIndex));
        }

        public <E> PlotterDataColumn set(BiFunction<Integer, Integer, E> rowColumnToValue) {
            return set(rowColumnToValue.apply(rowIndex, columnIndex));
        }

        public <E> PlotterDataColumn set(int n, Function<Integer, E> rowToValue) {
            return set(n, (r,c)-> rowToValue.apply(r));
        }

        /** set values and shift the index repeatedly n times */
        public <E> PlotterDataColumn set(int n, BiFunction<Integer, Integer, E> rowColumnToValue) {
            // Reads rowIndex on every pass because each set advances it. For example, starting at
            // row 2 with n=3 the function is called for rows 2, 3 and 4.
            for (int i = 0; i < n; ++i) {
                set(rowColumnToValue.apply(rowIndex, columnIndex));
            }
            return this;
        }

        public <E> PlotterDataColumn fill(int n, E e) {
            return set(n, (r,c) -> e);
        }

        public <E> PlotterDataColumn setRest(Function<Integer, E> rowToValue) {
            return setRest((r,c)-> rowToValue.apply(r));
        }

        public <E> PlotterDataColumn setRest(BiFunction<Integer, Integer, E> rowColumnToValue) {
            // rs is taken once, so rows added while setting are not visited. If rowIndex is
            // already at or past the row count, nothing is written.
            int r = rowIndex;
            int rs = owner.getRowSize();
            for (; r < rs; ++r) {
                set(rowColumnToValue.apply(r, columnIndex));
            }
            return this;
        }

        public <E> PlotterDataColumn fillRest(E e) {
            return setRest((r,c) -> e);
        }

        ///// array-like set

        public PlotterDataColumn setAll(float[] rows) {
            // Each value is boxed to Float; the double[] variant stores Double, and the int[] and
            // long[] variants store Integer and Long.
            for (float f : rows) {
                set(f);
            }
            return this;
        }

        public PlotterDataColumn setAll(double[] rows) {
            Arrays.stream(rows).forEach(this::set);
            return this;
        }

        public PlotterDataColumn setAll(int[] rows) {
            Arrays.stream(rows).forEach(this::set);
            return this;
        }

        public PlotterDataColumn setAll(long[] rows) {
            Arrays.stream(rows).forEach(this::set);
            return this;
        }

        //update value and shift

        public <E> PlotterDataColumn update(int n, Function<E, E> valueToValue) {
            return this.<E>update(n, (r, c, v) -> valueToValue.apply(v));
        }

        public <E> PlotterDataColumn update(int n, BiFunction<Integer, E, E> rowValueToValue) {
            return this.<E>update(n, (r,c,v) -> rowValueToValue.apply(r, v));
        }

        public <E> PlotterDataColumn update(int n, IndexAndValue<E> rowColValueToValue) {
            for (int i = 0; i < n; ++i) {
                set(rowColValueToValue.apply(rowIndex, columnIndex, (E) owner.getCell(rowIndex, columnIndex)));
            }
            return this;
        }

        public <E> PlotterDataColumn updateRest(Function<E, E> valueToValue) {
            return this.<E>updateRest((r, c, v) -> valueToValue.apply(v));
        }

        public <E> PlotterDataColumn updateRest(BiFunction<Integer, E, E> rowValueToValue) {
            return this.<E>updateRest((r,c,v) -> rowValueToValue.apply(r, v));
        }

        public <E> PlotterDataColumn updateRest(IndexAndValue<E> rowColValueToValue) {
            int r = rowIndex;
            int rs = owner.getRowSize();
            for (; r < rs; ++r) {
                set(rowColValueToValue.apply(r, columnIndex, (E) owner.getCell(r, columnIndex)));
            }
            return this;
        }

        public Object get() {
            // Reading does not move the cursor.
            return owner.getCell(rowIndex, columnIndex);
        }

        public String toString() {
            return "cell(row=" + rowIndex + ",col=" + columnIndex + ")";
        }
    }

    public String toString() {
        return "[" + this.data.stream()
                .map(Object::toString)
                .collect(Collectors.joining(",\n")) + "]";
    }
}

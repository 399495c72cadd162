package csl.dataproc.csv;

import java.util.List;

/** the columns of one line of a csv file */
public class CsvLine {
    /**
     * The list is held as given, not copied.
     */
    protected List<String> columns;

    public CsvLine(List<String> columns) {
        this.columns = columns;
    }

    /** the number of the columns */
    public int size() {
        return columns.size();
    }

    /** the text of the column */
    public String get(int index) {
        return columns.get(index);
    }

    /** the value of the column, or the default past the end of the line */
    public Object getObject(int index, Object defaultValue) {
        // A negative index still throws.
        return index < columns.size() ? columns.get(index) : defaultValue;
    }

    @Override
    public String toString() {
        return columns.toString();
    }
}

package csl.dataproc.plot;

import csl.dataproc.csv.CsvLine;
import csl.dataproc.csv.CsvReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** a data parser for the table-format data such as csv/tsv
 *
 */
public class PlotterDataBuilder {
    protected List<PlotterMatrixBuilderLine> lines = new ArrayList<>();
    protected Function<Set<String>,String> rowHeadLabel = ss -> String.join(":", ss);

    /** create a new builder */
    public static PlotterDataBuilder create() {
        return new PlotterDataBuilder();
    }

    /** select a line and returns its builder */
    public PlotterMatrixBuilderLine selectLine() {
        PlotterMatrixBuilderLine l = new PlotterMatrixBuilderLine(this);
        lines.add(l);
        return l;
    }

    public static class PlotterMatrixBuilderLine {
        protected PlotterDataBuilder owner;
        protected Set<Integer> selectedLines = new HashSet<>();
        protected List<Predicate<LineInfo>> lineSelectors = new ArrayList<>();
        protected List<BindColumnIndex> binders = new ArrayList<>();
        protected List<TakeColumnToTarget> valueGenerators = new ArrayList<>();
        protected List<TakeColumnToTarget> propertySetters = new ArrayList<>();

        public PlotterMatrixBuilderLine(PlotterDataBuilder owner) {
            this.owner = owner;
            // Default selector: if line(int) was never called every line passes; otherwise only
            // the listed line numbers do.
            lineIf(ln -> selectedLines.isEmpty() || selectedLines.contains(ln));
        }

        public PlotterDataBuilder endLine() {
            return owner;
        }

        //selector
        ////// line selectors //////
        /** selects the line number */
        public PlotterMatrixBuilderLine line(int index) {
            // Calls accumulate, so line(0).line(2) selects lines 0 and 2.
            selectedLines.add(index);
            return this;
        }

        /** selects the line number greater than index value */
        public PlotterMatrixBuilderLine lineGreaterThan(int index) {
            return lineIf(ln -> ln > index);
        }

        /** selects the line number smaller than index value */
        public PlotterMatrixBuilderLine lineLessThan(int index) {
            return lineIf(ln -> ln < index);
        }

        /** selects the line number greater than or equals index value */
        public PlotterMatrixBuilderLine lineGreaterThanEqual(int index) {
            return lineIf(ln -> ln >= index);
        }

        /** selects the line number smaller than or equals index value */
        public PlotterMatrixBuilderLine lineLessThanEqual(int index) {
            return lineIf(ln -> ln <= index);
        }

        /** negation of the {@link #line(int)} */
        public PlotterMatrixBuilderLine lineNot(int index) {
            return lineIf(ln -> ln != index);
        }

        /** selects the line number by the given predicate */
        public PlotterMatrixBuilderLine lineIf(Predicate<Integer> lineNumTest) {
            return lineIfLine(line -> lineNumTest.test(line.getLineNum()));
        }

        /** selects the line by the given predicate */
        public PlotterMatrixBuilderLine lineIfLine(Predicate<LineInfo> lineTest) {
            lineSelectors.add(lineTest);
            return this;
        }

        /** selects the line by the column equals to the given value.
         * @param name the relative column selection by bind() methods
         * @param columnValue the value for testing {@link Object#equals(Object)}
         * @param <E> the value type
         * @return the builder
         */
        public <E> PlotterMatrixBuilderLine lineColumn(String name, E columnValue) {
            // columnValue is compared with equals on the column object, so a String argument never
            // matches a non-String column object.
            return lineColumnIf(name, s -> s.equals(columnValue));
        }

        /** {@link #lineColumn(String, Object)}&lt;String&gt;, with {@link String#contains(CharSequence)} */
        public PlotterMatrixBuilderLine lineColumnContains(String name, String columnValue) {
            return lineColumnIf(name, s -> s.toString().contains(columnValue));
        }

        /** {@link #lineColumn(String, Object)}&lt;String&gt;, with {@link String#startsWith(String)} */
        public PlotterMatrixBuilderLine lineColumnStartsWith(String name, String columnValue) {
            return lineColumnIf(name, s -> s.toString().startsWith(columnValue));
        }

        /** {@link #lineColumn(String, Object)}&lt;String&gt;, with {@link String#endsWith(String)} */
        public PlotterMatrixBuilderLine lineColumnEndsWith(String name, String columnValue) {
            return lineColumnIf(name, s -> s.toString().endsWith(columnValue));
        }

        /** {@link #lineColumn(String, Object)}&lt;String&gt;, with {@link String#matches(String)} */
        public PlotterMatrixBuilderLine lineColumnPattern(String name, String regex) {
            return lineColumnIf(name, s -> s.toString().matches(regex));
        }

        /** selects the line, if the bound-column satisfies the given predicate.
         * @param name the relative column selection by bind() methods
         * @param columnTest the testing predicate to the column
         * @param <E> the value type
         * @return the builder
         */
        @SuppressWarnings("unchecked")
        public <E> PlotterMatrixBuilderLine lineColumnIf(String name, Predicate<E> columnTest) {
            // Passes when any column bound under the name satisfies the test; with no binding for
            // the name, the line is rejected. The cast is unchecked, so the predicate must accept
            // whatever type getColumnObject returns.
            return lineIfLine(line ->
                    line.getBindingIndices(name).stream()
                            .map(line::getColumnObject)
                            .anyMatch(s -> columnTest.test((E) s)));
        }

        /** selects the line by specifying the column index, if the value equals to the given value */
        public <E> PlotterMatrixBuilderLine lineColumn(int columnIndex, E columnValue) {
            return lineColumnIf(columnIndex, s -> s.equals(columnValue));
        }

        /** {@link #lineColumn(int, Object)}&lt;String&gt;, with {@link String#contains(CharSequence)} */
        public PlotterMatrixBuilderLine lineColumnContains(int columnIndex, String columnValue) {
            return lineColumnIf(columnIndex, s -> s.toString().contains(columnValue));
        }

        /** {@link #lineColumn(int, Object)}&lt;String&gt;, with {@link String#startsWith(String)} */
        public PlotterMatrixBuilderLine lineColumnStartsWith(int columnIndex, String columnValue) {
            return lineColumnIf(columnIndex, s -> s.toString().startsWith(columnValue));
        }

        /** {@link #lineColumn(int, Object)}&lt;String&gt;, with {@link String#endsWith(String)} */
        public PlotterMatrixBuilderLine lineColumnEndsWith(int columnIndex, String headValue) {
            return lineColumnIf(columnIndex, s -> s.toString().endsWith(headValue));
        }

        /** {@link #lineColumn(int, Object)}&lt;String&gt;, with {@link String#matches(String)} */
        public PlotterMatrixBuilderLine lineColumnPattern(int columnIndex, String regex) {
            return lineColumnIf(columnIndex, s -> s.toString().matches(regex));
        }
        /** selects the line by specifying the column index, if the value satisfies the given predicate */
        @SuppressWarnings("unchecked")
        public <E> PlotterMatrixBuilderLine lineColumnIf(int columnIndex, Predicate<E> columnTest) {
            // The cast is unchecked; a predicate typed for something other than the column object
            // fails with ClassCastException at run time.
            return lineIfLine(line -> columnTest.test((E) line.getColumnObject(columnIndex)));
        }


        /** binds the relative column index for the corresponding column name if the column header value equals to the given name */
        public PlotterMatrixBuilderLine bindColumnIndex(String name) {
            return bindColumnIndex(name, name);
        }

        /** binds the relative column index for the corresponding column name if the column header value equals to the given name */
        public PlotterMatrixBuilderLine bindColumnIndex(String name, String headValue) {
            // A null name passed to the two-argument form makes BindColumnIndex use the header
            // value as the binding name.
            return bindColumnIndexIf(name, (col, val) -> val.equals(headValue));
        }

        /** binds the relative column index, if the column header value contains the given name */
        public PlotterMatrixBuilderLine bindColumnIndexContains(String name, String headValue) {
            return bindColumnIndexIf(name, (col, val) -> val.contains(headValue));
        }

        /** binds the relative column index, if the column header value starts with the given name */
        public PlotterMatrixBuilderLine bindColumnIndexStartsWith(String name, String headValue) {
            return bindColumnIndexIf(name, (col, val) -> val.startsWith(headValue));
        }

        /** binds the relative column index, if the column header value ends with the given name */
        public PlotterMatrixBuilderLine bindColumnIndexEndsWith(String name, String headValue) {
            return bindColumnIndexIf(name, (col, val) -> val.endsWith(headValue));
        }

        /** binds the relative column index, if the column header value matches to the given pattern */
        public PlotterMatrixBuilderLine bindColumnIndexPattern(String name, String regex) {
            return bindColumnIndexIf(name, (col, val) -> val.matches(regex));
        }

        /** binds the relative column index, if the column header value is contained in the given names */
        public PlotterMatrixBuilderLine bindColumnIndexOneOf(String name, String... headValues) {
            return bindColumnIndexOneOf(name, Arrays.asList(headValues));
        }

        /** binds the relative column index, if the column header value is contained in the given names */
        public PlotterMatrixBuilderLine bindColumnIndexOneOf(String name, Collection<String> headValues) {
            return bindColumnIndexIf(name, (col, val) -> headValues.contains(val));
        }

        /** binds the relative column index, if the column index is contained in the specified column indices */
        public PlotterMatrixBuilderLine bindColumnIndexOneOfIndices(String name, int... columnIndices) {
            return bindColumnIndexOneOfIndices(name,
                IntStream.of(columnIndices).boxed().collect(Collectors.toList()));
        }

        /** binds the relative column index, if the column index is contained in the specified column indices */
        public PlotterMatrixBuilderLine bindColumnIndexOneOfIndices(String name, Collection<Integer> columnIndices) {
            // Matches on the index alone; the column value is ignored.
            return bindColumnIndexIf(name, (col, val) -> columnIndices.contains(col));
        }

        /** binds the relative column index, if the column index is greater or equals to the value and less than the second value */
        public PlotterMatrixBuilderLine bindColumnIndexRange(String name, int fromColumnIndexInclusive, int toColumnIndexExclusive) {
            // Half-open range: bindColumnIndexRange(n, 1, 4) binds columns 1, 2 and 3.
            return bindColumnIndexIf(name, (col, val) ->
                    fromColumnIndexInclusive <= col && col < toColumnIndexExclusive);
        }

        /** binds the relative column index, if the column index is greater or equals to the value */
        public PlotterMatrixBuilderLine bindColumnIndexRangeToLast(String name, int fromColumnIndexInclusive) {
            return bindColumnIndexIf(name, (col, val) ->
                    fromColumnIndexInclusive <= col);
        }

        /** binds the relative column index, if the column index is less than the value */
        public PlotterMatrixBuilderLine bindColumnIndexRangeFromFirst(String name, int toColumnIndexExclusive) {
            return bindColumnIndexIf(name, (col, val) ->
                    col < toColumnIndexExclusive);
        }

        /** binds the relative column index by the given predicate for the column header value */
        public PlotterMatrixBuilderLine bindColumnIndexIf(String name, Predicate<String> columnValueTest) {
            // Adapts the value-only predicate to the two-argument form by ignoring the index.
            binders.add(new BindColumnIndex(name, (col, val) -> columnValueTest.test(val)));
            return this;
        }

        /** binds the relative column index by the given predicate for the column header value and column index */
        public PlotterMatrixBuilderLine bindColumnIndexIf(String name, BiFunction<Integer,String,Boolean> columnIndexAndValueTest) {
            binders.add(new BindColumnIndex(name, columnIndexAndValueTest));
            return this;
        }

        /** takes the column value for the bind key as the value.
         * The row label for the cell is the current line index.
         * The column label for the cell is the column index.
         * @param bindName the name for binding ID
         * @return the builder
         * @see #bindColumnIndex(String)
         * @see #takeColumnToTargetValueWithRowLabel(TakeColumn)
         * @see #takeValueWithColumnLabel(String) */
        public PlotterMatrixBuilderLine takeValue(String bindName) {
            return addTakeColumnToTarget(takeColumnToTargetValue(new TakeColumnFromBinding(bindName)));
        }

        /** takes the column value for the column index as the value.
         * The row label for the cell is the current line index.
         * The column label for the cell is the column index.
         * @return the builder
         * @see #takeColumnToTargetValueWithRowLabel(TakeColumn)
         * @see #takeValueWithColumnLabel(int)
         * @see #takeValue(String) */
        public PlotterMatrixBuilderLine takeValue(int columnIndex) {
            return addTakeColumnToTarget(takeColumnToTargetValue(new TakeColumnIndex(columnIndex)));
        }

        /** takes the column value for the bind key as the value.
         * The row label for the cell is the current line index.
         * The column label for the cell is the bound column value.
         * @param bindName the name for binding ID
         * @return the builder
         * @see #takeColumnToTargetValueWithColumnLabel(TakeColumn)
         * @see #takeValue(String) */
        public PlotterMatrixBuilderLine takeValueWithColumnLabel(String bindName) {
            return addTakeColumnToTarget(takeColumnToTargetValueWithColumnLabel(new TakeColumnFromBinding(bindName)));
        }

        /** takes the column value for the column index as the value.
         * The row label for the cell is the current line index.
         * The column label for the cell is the column value of the column index.
         * @param columnIndex the index of the csv column
         * @return the builder
         * @see #takeColumnToTargetValueWithColumnLabel(TakeColumn)
         * @see #takeValue(String) */
        public PlotterMatrixBuilderLine takeValueWithColumnLabel(int columnIndex) {
            return addTakeColumnToTarget(takeColumnToTargetValueWithColumnLabel(new TakeColumnIndex(columnIndex)));
        }

        /** takes the column value for the bind key as the value.
         * The row label for the cell is the bound column value.
         * The column label for the cell is the current line index.
         * @param bindName the name for binding ID
         * @return the builder
         * @see #takeColumnToTargetValueWithRowLabel(TakeColumn)
         * @see #takeValue(String)
         * @see #takeRowLabel(String) */
        public PlotterMatrixBuilderLine takeValueWithRowLabel(String bindName) {
            return addTakeColumnToTarget(takeColumnToTargetValueWithRowLabel(new TakeColumnFromBinding(bindName)));
        }

        /** takes the column value for the column index as the value.
         * The row label for the cell is the column value of the column index.
         * The column label for the cell is the current line index.
         * @param columnIndex the index of the csv column
         * @return the builder
         * @see #takeColumnToTargetValueWithRowLabel(TakeColumn)
         * @see #takeValue(int)
         * @see #takeRowLabel(int) */
        public PlotterMatrixBuilderLine takeValueWithRowLabel(int columnIndex) {
            return addTakeColumnToTarget(takeColumnToTargetValueWithRowLabel(new TakeColumnIndex(columnIndex)));
        }

        /** assigns the column value for the bind key as the column-label.
         * @param bindName the name for binding ID
         * @return the builder
         * @see #takeColumnLabel(int) */
        public PlotterMatrixBuilderLine takeColumnLabel(String bindName) {
            return addTakeColumnToTarget(takeColumnToTargetColumnLabel(new TakeColumnFromBinding(bindName)));
        }

        /** assigns the column value for the column index as the column-label.
         * @param columnIndex the index of the csv column
         * @return the builder
         * @see #takeColumnLabel(String) */
        public PlotterMatrixBuilderLine takeColumnLabel(int columnIndex) {
            return addTakeColumnToTarget(takeColumnToTargetColumnLabel(new TakeColumnIndex(columnIndex)));
        }

        /** assigns the column value for the bind key as the row-label.
         * @param bindName the name for binding ID
         * @return the builder
         * @see #takeRowLabel(int) */
        public PlotterMatrixBuilderLine takeRowLabel(String bindName) {
            return addTakeColumnToTarget(takeColumnToTargetRowLabel(new TakeColumnFromBinding(bindName)));
        }

        /** assigns the column value for the column index as the row-label.
         * @param columnIndex the index of the csv column
         * @return the builder
         * @see #takeRowLabel(String) */
        public PlotterMatrixBuilderLine takeRowLabel(int columnIndex) {
            return addTakeColumnToTarget(takeColumnToTargetRowLabel(new TakeColumnIndex(columnIndex)));
        }

        /** assigns the column value for the bind key as the row-label-sort-key.
         * @param bindName the name for binding ID
         * @return the builder
         * @see #takeRowSortKey(int) */
        public PlotterMatrixBuilderLine takeRowSortKey(String bindName) {
            return addTakeColumnToTarget(takeColumnToTargetRowSortKey(new TakeColumnFromBinding(bindName)));
        }

        /** assigns the column value for the column index as the row-label-sort-key.
         * @param columnIndex the index of the csv column
         * @return the builder
         * @see #takeRowSortKey(String) */
        public PlotterMatrixBuilderLine takeRowSortKey(int columnIndex) {
            return addTakeColumnToTarget(takeColumnToTargetRowSortKey(new TakeColumnIndex(columnIndex)));
        }

        /** assigns the column value for the bind key as the column-label-sort-key.
         * @param bindName the name for binding ID
         * @return the builder
         * @see #takeColumnSortKey(int) */
        public PlotterMatrixBuilderLine takeColumnSortKey(String bindName) {
            return addTakeColumnToTarget(takeColumnToTargetColumnSortKey(new TakeColumnFromBinding(bindName)));
        }

        /** assigns the column value for the column index as the column-label-sort-key.
         * @param columnIndex the index of the csv column
         * @return the builder
         * @see #takeColumnSortKey(String) */
        public PlotterMatrixBuilderLine takeColumnSortKey(int columnIndex) {
            return addTakeColumnToTarget(takeColumnToTargetColumnSortKey(new TakeColumnIndex(columnIndex)));
        }

        /** increments the occurrences counter for the value of the binding, and use the counter value as row-label.
         * @param bindName the name for binding ID
         * @return the builder
         * @see #takeOccurrencesRowLabel(int) */
        public PlotterMatrixBuilderLine takeOccurrencesRowLabel(String bindName) {
            return addTakeColumnToTarget(takeColumnToTargetRowLabel(new TakeColumnOccurrence(new TakeColumnFromBinding(bindName))));
        }

        /** increments the occurrences counter for the value of the column index, and use the counter value as row-label.
         * @param columnIndex the index of the csv column
         * @return the builder
         * @see #takeOccurrencesRowLabel(String) */
        public PlotterMatrixBuilderLine takeOccurrencesRowLabel(int columnIndex) {
            return addTakeColumnToTarget(takeColumnToTargetRowLabel(new TakeColumnOccurrence(new TakeColumnIndex(columnIndex))));
        }

        /** takes the column value for the bind key as the value by converting the value to another one.
         * The row label for the cell is the current line index.
         * The column label for the cell is the column index.
         * @param bindName the name for binding ID
         * @param converter the function for converting the value
         * @param <E> the value type of the binding
         * @return the builder
         * @see #bindColumnIndex(String)
         * @see #takeColumnToTargetValueWithRowLabel(TakeColumn)
         * @see #takeValueWithColumnLabel(String) */
        public <E> PlotterMatrixBuilderLine takeValue(String bindName, Function<E, Object> converter) {
            return addTakeColumnToTarget(takeColumnToTargetValue(new TakeColumnFromBinding(bindName))
                    .setValueConverter(converter));
        }

        /** takes the column value for the column index as the value by converting the value to another one.
         * The row label for the cell is the current line index.
         * The column label for the cell is the column index.
         * @param columnIndex the index of the csv column
         * @param converter the function for converting the value
         * @param <E> the value type of the binding
         * @return the builder
         * @see #takeColumnToTargetValueWithRowLabel(TakeColumn)
         * @see #takeValueWithColumnLabel(int)
         * @see #takeValue(String, Function) */
        public <E> PlotterMatrixBuilderLine takeValue(int columnIndex, Function<E, Object> converter) {
            return addTakeColumnToTarget(takeColumnToTargetValue(new TakeColumnIndex(columnIndex))
                    .setValueConverter(converter));
        }

        /** takes the column value for the bind key as the value by converting the value to another one.
         * The row label for the cell is the current line index.
         * The column label for the cell is the bound column value.
         * @param bindName the name for binding ID
         * @param converter the function for converting the value
         * @param <E> the value type of the binding
         * @return the builder
         * @see #takeColumnToTargetValueWithColumnLabel(TakeColumn)
         * @see #takeValue(String, Function) */
        public <E> PlotterMatrixBuilderLine takeValueWithColumnLabel(String bindName, Function<E, Object> converter) {
            return addTakeColumnToTarget(takeColumnToTargetValueWithColumnLabel(new TakeColumnFromBinding(bindName))
                    .setValueConverter(converter));
        }

        /** takes the column value for the column index as the value by converting the value to another one.
         * The row label for the cell is the current line index.
         * The column label for the cell is the column value of the column index.
         * @param columnIndex the index of the csv column
         * @param converter the function for converting the value
         * @param <E> the value type of the binding
         * @return the builder
         * @see #takeColumnToTargetValueWithColumnLabel(TakeColumn)
         * @see #takeValue(String, Function) */
        public <E> PlotterMatrixBuilderLine takeValueWithColumnLabel(int columnIndex, Function<E, Object> converter) {
            return addTakeColumnToTarget(takeColumnToTargetValueWithColumnLabel(new TakeColumnIndex(columnIndex))
                    .setValueConverter(converter));
        }

        /** takes the column value for the bind key as the value by converting the value to another one.
         * The row label for the cell is the bound column value.
         * The column label for the cell is the current line index.
         * @param bindName the name for binding ID
         * @param converter the function for converting the value
         * @param <E> the value type of the binding
         * @return the builder
         * @see #takeColumnToTargetValueWithRowLabel(TakeColumn)
         * @see #takeValue(String, Function)
         * @see #takeRowLabel(String) */
        public <E> PlotterMatrixBuilderLine takeValueWithRowLabel(String bindName, Function<E, Object> converter) {
            return addTakeColumnToTarget(takeColumnToTargetValueWithRowLabel(new TakeColumnFromBinding(bindName))
                    .setValueConverter(converter));
        }

        /** takes the column value for the column index as the value by converting the value to another one.
         * The row label for the cell is the column value of the column index.
         * The column label for the cell is the current line index.
         * @param columnIndex the index of the csv column
         * @param converter the function for converting the value
         * @param <E> the value type of the binding
         * @return the builder
         * @see #takeColumnToTargetValueWithRowLabel(TakeColumn)
         * @see #takeValue(int, Function)
         * @see #takeRowLabel(int) */
        public <E> PlotterMatrixBuilderLine takeValueWithRowLabel(int columnIndex, Function<E, Object> converter) {
            return addTakeColumnToTarget(takeColumnToTargetValueWithRowLabel(new TakeColumnIndex(columnIndex))
                    .setValueConverter(converter));
        }

        /** assigns the column value for the bind key as the column-label by converting the value to another one.
         * @param bindName the name for binding ID
         * @param converter the function for converting the value
         * @param <E> the value type of the binding
         * @return the builder
         * @see #takeColumnLabel(String)  */
        public <E> PlotterMatrixBuilderLine takeColumnLabel(String bindName, Function<E, Object> converter) {
            return addTakeColumnToTarget(takeColumnToTargetColumnLabel(new TakeColumnFromBinding(bindName))
                    .setValueConverter(converter));
        }

        /** assigns the column value for the column index as the column-label by converting the value to another one.
         * @param columnIndex the index of the csv column
         * @param converter the function for converting the value
         * @param <E> the value type of the binding
         * @return the builder
         * @see #takeColumnLabel(int) */
        public <E> PlotterMatrixBuilderLine takeColumnLabel(int columnIndex, Function<E, Object> converter) {
            return addTakeColumnToTarget(takeColumnToTargetColumnLabel(new TakeColumnIndex(columnIndex))
                    .setValueConverter(converter));
        }

        /** assigns the column value for the bind key as the row-label by converting the value to another one.
         * @param bindName the name for binding ID
         * @param converter the function for converting the value
         * @param <E> the value type of the binding
         * @return the builder
         * @see #takeRowLabel(int)
         * @see #takeRowLabel(String) */
        public <E> PlotterMatrixBuilderLine takeRowLabel(String bindName, Function<E, Object> converter) {
            return addTakeColumnToTarget(takeColumnToTargetRowLabel(new TakeColumnFromBinding(bindName))
                    .setValueConverter(converter));
        }

        /** assigns the column value for the column index as the row-label by converting the value to another one.
         * @param columnIndex index of the column
         * @param converter the function for converting the value
         * @param <E> the value type of the binding
         * @return the builder
         * @see #takeRowLabel(String) */
        public <E> PlotterMatrixBuilderLine takeRowLabel(int columnIndex, Function<E, Object> converter) {
            return addTakeColumnToTarget(takeColumnToTargetRowLabel(new TakeColumnIndex(columnIndex))
                    .setValueConverter(converter));
        }

        /** assigns the column value for the bind key as the row-label-sort-key by converting the value to another one.
         * @param bindName the name for binding ID
         * @param converter the function for converting the value
         * @param <E> the value type of the binding
         * @return the builder
         * @see #takeRowSortKey(int) */
        public <E> PlotterMatrixBuilderLine takeRowSortKey(String bindName, Function<E, Object> converter) {
            return addTakeColumnToTarget(takeColumnToTargetRowSortKey(new TakeColumnFromBinding(bindName))
                    .setValueConverter(converter));
        }

        /** assigns the column value for the column index as the row-label-sort-key by converting the value to another one.
         * @param columnIndex the index of the csv column
         * @param converter the function for converting the value
         * @param <E> the value type of the binding
         * @return the builder
         * @see #takeRowSortKey(String) */
        public <E> PlotterMatrixBuilderLine takeRowSortKey(int columnIndex, Function<E, Object> converter) {
            return addTakeColumnToTarget(takeColumnToTargetRowSortKey(new TakeColumnIndex(columnIndex))
                    .setValueConverter(converter));
        }

        /** assigns the column value for the bind key as the column-label-sort-key by converting the value to another one.
         * @param bindName the name for binding ID
         * @param converter the function for converting the value
         * @param <E> the value type of the binding
         * @return the builder
         * @see #takeColumnSortKey(int) */
        public <E> PlotterMatrixBuilderLine takeColumnSortKey(String bindName, Function<E, Object> converter) {
            return addTakeColumnToTarget(takeColumnToTargetColumnSortKey(new TakeColumnFromBinding(bindName))
                    .setValueConverter(converter));
        }

        /** assigns the column value for the column index as the column-label-sort-key by converting the value to another one.
         * @param columnIndex the index of the csv column
         * @param converter the function for converting the value
         * @param <E> the value type of the binding
         * @return the builder
         * @see #takeColumnSortKey(String) */
        public <E> PlotterMatrixBuilderLine takeColumnSortKey(int columnIndex, Function<E, Object> converter) {
            return addTakeColumnToTarget(takeColumnToTargetColumnSortKey(new TakeColumnIndex(columnIndex))
                    .setValueConverter(converter));
        }

        /** increments the occurrences counter for the value of the binding, and use the converted counter value as row-label.
         * @param bindName the name for binding ID
         * @param converter the function for converting the counter value
         * @param <E> the value type of the binding
         * @return the builder
          * @see #takeOccurrencesRowLabel(int) */
        public <E> PlotterMatrixBuilderLine takeOccurrencesRowLabel(String bindName, Function<E, Object> converter) {
            return addTakeColumnToTarget(takeColumnToTargetRowLabel(new TakeColumnOccurrence(new TakeColumnFromBinding(bindName)))
                    .setValueConverter(converter));
        }

        /** increments the occurrences counter for the value of the column index, and use the converted counter value as row-label.
         * @param columnIndex the index of the csv column
         * @param converter the function for converting the counter value
         * @param <E> the value type of the binding
         * @return the builder
         * @see #takeOccurrencesRowLabel(String) */
        public <E> PlotterMatrixBuilderLine takeOccurrencesRowLabel(int columnIndex, Function<E, Object> converter) {
            return addTakeColumnToTarget(takeColumnToTargetRowLabel(new TakeColumnOccurrence(new TakeColumnIndex(columnIndex)))
                    .setValueConverter(converter));
        }

        /** adds {@link TakeColumnToTarget}, that may be value generator or property setter.
         * @param t the take column object
         * @return the builder
         * */
        public PlotterMatrixBuilderLine addTakeColumnToTarget(TakeColumnToTarget t) {
            // Value generators create cells and property setters only modify them; the split lets
            // runSelected run all generators before any setter.
            if (t.isValueGenerator()) {
                valueGenerators.add(t);
            } else {
                propertySetters.add(t);
            }
            return this;
        }


        /**
         * Returns whether every selector accepted the line; when true the produced cells, possibly
         * none, are added to the aggregation.
         */
        public boolean run(LineRunningState state, CellAggregation cellAggregation) {
            // With no selectors beyond the constructor's default, allMatch is true for every line
            // not excluded by line(int).
            boolean lineSelected = lineSelectors.stream().allMatch(p -> p.test(state));
            if (lineSelected) {
                cellAggregation.add(runSelected(state));
            }
            return lineSelected;
        }

        /**
         * Order matters: bindings are collected over all columns first, targets are cleared, value
         * generators create the cells, and only then do property setters label them.
         */
        public List<Cell> runSelected(LineRunningState state) {
            // Bindings are appended to the state and never cleared here, so they accumulate over
            // lines; a header match on line 0 stays visible to later lines, and a matching column
            // on each new line adds another binding under the same name.
            IntStream.range(0, state.getColumnSize())
                    .forEach(ci -> binders.forEach(b -> b.run(state, ci)));
            // Clearing before the generators keeps cells of the previous line from receiving this
            // line's labels.
            state.clearTargets();
            valueGenerators.forEach(g -> g.run(state));
            List<Cell> cells = state.getTargets();
            // Property setters only write onto existing cells, so they are skipped when no value
            // was produced, which also keeps their occurrence counters from advancing.
            if (!cells.isEmpty()) {
                propertySetters.forEach(p -> p.run(state));
            }
            return cells;
        }
    }

    /** sets the string-label for the head of row-label column of plotter-data.
     * @param label the string-label
     * @return the builder itself
     * @see #rowHeadLabel(Function) */
    public PlotterDataBuilder rowHeadLabel(String label) {
        return rowHeadLabel(ss -> label);
    }

    /** sets the label creator for the head of row-label column of plotter-data.
     * @param rowLabelNamesToRowHeadLabel text creator of the row head label, that may tentatively configure to the used row-label name
     * @return the builder itself
     * @see #rowHeadLabel(String) */
    public PlotterDataBuilder rowHeadLabel(Function<Set<String>,String> rowLabelNamesToRowHeadLabel) {
        this.rowHeadLabel = rowLabelNamesToRowHeadLabel;
        return this;
    }

    /////
    ///// build
    /////

    /** accepts the source object, and builds the plotter data */
    public PlotterData run(CsvReader reader) {
        return run(new LineRunningStateCsv(), reader, LineRunningStateCsv::setLine);
    }

    /** accepts the source object, and builds the plotter data */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public <E> PlotterData run(Iterable<List<E>> source) {
        return run(new LineRunningStateList(), source, LineRunningStateList::setLine);
    }

    /** accepts the source object, and builds the plotter data */
    public <StateType extends LineRunningState, LineType> PlotterData run(StateType state, Iterable<LineType> source, BiConsumer<StateType, LineType> lineSetter) {
        // Each call starts a fresh aggregation, but the state object passed in keeps its bindings
        // and occurrence counters, so reusing a state across runs carries them over.
        CellAggregation cells = new CellAggregation(rowHeadLabel);
        int lineNum = 0;
        for (LineType line : source) {
            // Line numbers are zero-based and count every line of the source, including header
            // lines and lines no selector takes.
            state.setLineNum(lineNum);
            lineSetter.accept(state, line);

            // Line specs are tried in the order selectLine() created them and the first spec whose
            // selectors all match consumes the line; later specs never see it.
            for (PlotterMatrixBuilderLine l : lines) {
                if (l.run(state, cells)) {
                    break;
                }
            }
            ++lineNum;
        }
        return cells.build();
    }

    ////////////
    //
    //
    //        binding
    //
    //
    /////////


    /** column index binding */
    public static class BindColumnIndex {
        protected String name;
        protected BiFunction<Integer,String,Boolean> columnIndexAndValueTest;

        public BindColumnIndex(String name, BiFunction<Integer, String, Boolean> columnIndexAndValueTest) {
            this.name = name;
            this.columnIndexAndValueTest = columnIndexAndValueTest;
        }

        /** binds the column-index of the csv if the column matches the given predicate */
        public void run(LineRunningState state, int columnIndex) {
            // Every binder sees every column of the selected line, so a predicate on column values
            // alone can bind on any line, not just a header line.
            String columnValue = state.getColumn(columnIndex);
            if (columnIndexAndValueTest.apply(columnIndex, columnValue)) {
                // A null name binds under the column's own value, so each matching header becomes
                // its own binding name.
                String n = (name == null ? columnValue : name);
                state.putBinding(new ColumnIndexBinding(n, columnIndex, columnValue));
            }
        }

        @Override
        public String toString() {
            return "bind(" + name + ", " + columnIndexAndValueTest + ")";
        }
    }

    /** the runner of taking the column and promoting to a value-generator or a property-setter
     */
    public static class TakeColumnToTarget {
        protected boolean valueGenerator;
        protected TakeColumn takeColumn;
        protected TakeColumnRunner runner;
        protected Function<Object,Object> valueConverter;

        public TakeColumnToTarget(boolean valueGenerator,
                                  TakeColumn takeColumn,
                                  TakeColumnRunner runner) {
            this.valueGenerator = valueGenerator;
            this.takeColumn = takeColumn;
            this.runner = runner;
        }

        public boolean isValueGenerator() {
            return valueGenerator;
        }

        @SuppressWarnings("unchecked")
        public <E> TakeColumnToTarget setValueConverter(Function<E, Object> valueConverter) {
            this.valueConverter = (Function<Object, Object>) valueConverter;
            return this;
        }

        /**
         * With a converter the value is transformed before reaching the runner; a converter whose
         * input type does not match the column object fails with ClassCastException.
         */
        public void run(LineRunningState state) {
            if (valueConverter != null) {
                TakeColumnRunner f2 = (s, c, v) -> runner.run(s, c, valueConverter.apply(v));
                takeColumn.run(state, f2);
            } else {
                takeColumn.run(state, runner);
            }
        }

        @Override
        public String toString() {
            return "take(" + (valueGenerator ? "value" : "property") + ", " + takeColumn + ", " + runner + ")";
        }
    }

    public static TakeColumnToTarget takeColumnToTargetValue(TakeColumn takeColumn) {
        return new TakeColumnToTarget(true, takeColumn,
                        (state, i, v) -> {
                            Cell cell = state.addNewTarget();
                            cell.value = v;
                            // Column label is the source index, e.g. "3"; row label is the line
                            // number.
                            cell.columnLabel = Integer.toString(i.index);
                            cell.rowLabel = Integer.toString(cell.lineIndex);
                        });
    }

    public static TakeColumnToTarget takeColumnToTargetValueWithColumnLabel(TakeColumn takeColumn) {
        return new TakeColumnToTarget(true, takeColumn,
                (state, i, v) -> {
                    Cell cell = state.addNewTarget();
                    cell.value = v;
                    // For TakeColumnFromBinding the column label is the bound header text; for
                    // TakeColumnIndex it is the index as text.
                    cell.columnLabel = i.value;
                    cell.rowLabel = Integer.toString(cell.lineIndex);
                });
    }

    public static TakeColumnToTarget takeColumnToTargetValueWithRowLabel(TakeColumn takeColumn) {
        return new TakeColumnToTarget(true, takeColumn,
                (state, i, v) -> {
                    Cell cell = state.addNewTarget();
                    cell.value = v;
                    // Here the row and column roles are swapped: the row label is taken from the
                    // binding and the column label is the line number.
                    cell.rowLabel = i.value;
                    cell.columnLabel = Integer.toString(cell.lineIndex);
                });
    }

    public static TakeColumnToTarget takeColumnToTargetColumnLabel(TakeColumn takeColumn) {
        return new TakeColumnToTarget(false, takeColumn,
                (state, i, v) ->
                        state.forEachTarget(t -> t.columnLabel = Objects.toString(v)));
    }

    public static TakeColumnToTarget takeColumnToTargetRowLabel(TakeColumn takeColumn) {
        return new TakeColumnToTarget(false, takeColumn,
                (state, i, v) ->
                        state.forEachTarget(t -> {
                            // A fixed index has a null binding name, so it adds no row-label name
                            // in CellAggregation.
                            t.rowLabelName = i.name;
                            // Objects.toString turns a null value into "null".
                            t.rowLabel = Objects.toString(v);
                        }));
    }


    public static TakeColumnToTarget takeColumnToTargetRowSortKey(TakeColumn takeColumn) {
        return new TakeColumnToTarget(false, takeColumn,
                (state, i, v) ->
                        state.forEachTarget(t -> t.rowSortKey = v));
    }

    public static TakeColumnToTarget takeColumnToTargetColumnSortKey(TakeColumn takeColumn) {
        return new TakeColumnToTarget(false, takeColumn,
                (state, i, v) ->
                        state.forEachTarget(t -> t.columnSortKey = v));
    }


    /** wraps the take column as occurrences-counter that starts increments from 0.
     * It counts up the number of occurrence of the value and returns the count value,
     *  for each call of  {@link LineRunningState#getAndIncrementOccurrences(Object)}
     */
    public static class TakeColumnOccurrence implements TakeColumn {
        protected TakeColumn takeColumn;

        public TakeColumnOccurrence(TakeColumn takeColumn) {
            this.takeColumn = takeColumn;
        }

        @Override
        public void run(LineRunningState state, TakeColumnRunner target) {
            // The occurrence count replaces the column value, so the runner receives 0 for a
            // value's first appearance, 1 for the second and so on across all lines of a run.
            takeColumn.run(state, (s,c,v) -> target.run(s, c, s.getAndIncrementOccurrences(v)));
        }

        @Override
        public String toString() {
            return "occurrences(" + takeColumn + ")";
        }
    }

    /** fixed column index */
    public static class TakeColumnIndex implements TakeColumn {
        protected ColumnIndexBinding index;

        public TakeColumnIndex(int index) {
            // The binding name is null and its value is the index text, e.g. index 2 yields value
            // "2".
            this.index = new ColumnIndexBinding(null, index, Integer.toString(index));
        }

        @Override
        public void run(LineRunningState state, TakeColumnRunner target) {
            target.run(state, index, state.getColumnObject(index));
        }

        @Override
        public String toString() {
            return "index(" + index.index + ")";
        }
    }

    /** binding column index */
    public static class TakeColumnFromBinding implements TakeColumn {
        protected String name;

        public TakeColumnFromBinding(String name) {
            this.name = name;
        }

        @Override
        public void run(LineRunningState state, TakeColumnRunner target) {
            // A name that was never bound produces nothing, so no cell is created or modified.
            List<ColumnIndexBinding> bindings = state.getBinding(name);
            if (bindings != null) {
                // One call per binding, so a name bound to three columns yields three values.
                bindings.forEach(binding -> target.run(state, binding, state.getColumnObject(binding)));
            }
        }

        @Override
        public String toString() {
            return "binding(" + name + ")";
        }
    }


    /** line type interface.
     *  This abstraction supports the difference of the input data types, CsvLine and List. */
    public interface LineInfo {
        int getLineNum();
        String getColumn(int columnIndex);
        Object getColumnObject(int columnIndex);
        List<Integer> getBindingIndices(String name);
    }

    /** state object of the running */
    public static abstract class LineRunningState implements LineInfo {
        protected Map<String, List<ColumnIndexBinding>> columnIndexBindings;
        protected Map<Object, Integer> columnToOccurrences;
        protected int lineNum;

        protected List<Cell> targets = new ArrayList<>();

        public LineRunningState() {
            columnIndexBindings = new LinkedHashMap<>();
            columnToOccurrences = new HashMap<>();
        }

        /** the number of the columns */
        public abstract int getColumnSize();

        /** string value of the column */
        @Override
        public abstract String getColumn(int columnIndex);

        /** returns the typed column value */
        @Override
        public abstract Object getColumnObject(int columnIndex);

        @Override
        public int getLineNum() {
            return lineNum;
        }

        public void setLineNum(int lineNum) {
            this.lineNum = lineNum;
        }

        public Object getColumnObject(ColumnIndexBinding binding) {
            return getColumnObject(binding.index);
        }

        public void putBinding(ColumnIndexBinding binding) {
            // Bindings per name keep insertion order, and repeated binding across lines adds
            // duplicate entries for the same index.
            columnIndexBindings.computeIfAbsent(binding.name, n -> new ArrayList<>())
                    .add(binding);
        }

        public List<ColumnIndexBinding> getBinding(String name) {
            return columnIndexBindings.get(name);
        }

        @Override
        public List<Integer> getBindingIndices(String name) {
            // Returns an empty list instead of null so callers can stream it directly.
            List<ColumnIndexBinding> is = getBinding(name);
            if (is == null) {
                return Collections.emptyList();
            } else {
                return is.stream().map(i -> i.index).collect(Collectors.toList());
            }
        }

        public List<Cell> getTargets() {
            return targets;
        }

        public void forEachTarget(Consumer<Cell> setter) {
            targets.forEach(setter);
        }

        public void clearTargets() {
            targets.clear();
        }

        public Cell addNewTarget() {
            // The cell records the current line number, which value generators use as a default
            // label.
            Cell cell = new Cell(lineNum);
            targets.add(cell);
            return cell;
        }

        /**
         * Returns the count before increment, starting at 0; counts are keyed by equals on the
         * value and shared by every take on this state.
         */
        public int getAndIncrementOccurrences(Object columnValue) {
            int o = columnToOccurrences.getOrDefault(columnValue, 0);
            columnToOccurrences.put(columnValue, o + 1);
            return o;
        }
    }

    /** the state with CsvLine */
    public static class LineRunningStateCsv extends LineRunningState {
        protected CsvLine line;

        public LineRunningStateCsv() {
        }

        public void setLine(CsvLine line) {
            this.line = line;
        }

        public CsvLine getLine() {
            return line;
        }

        @Override
        public int getColumnSize() {
            return line.size();
        }

        @Override
        public String getColumn(int columnIndex) {
            return line.get(columnIndex);
        }

        @Override
        public Object getColumnObject(int index) {
            // Columns past the end of the line yield the empty string default.
            return line.getObject(index, "");
        }


        @Override
        public String toString() {
            return "state(" + lineNum + ":" + line + "," + columnIndexBindings + "," + targets + ")";
        }
    }

    /** state with the other list obejcts */
    public static class LineRunningStateList<E> extends LineRunningState {
        List<E> line;

        public LineRunningStateList() {
        }

        public void setLine(List<E> line) {
            this.line = line;
        }

        public List<E> getLine() {
            return line;
        }

        @Override
        public int getColumnSize() {
            return line.size();
        }

        @Override
        public String getColumn(int columnIndex) {
            // toString() on a null list element raises NullPointerException.
            return getColumnObject(columnIndex).toString();
        }

        @Override
        public Object getColumnObject(int index) {
            // Indices past the end yield "" rather than throwing; a negative index still throws.
            if (index < line.size()) {
                return line.get(index);
            } else {
                return "";
            }
        }


        @Override
        public String toString() {
            return "state(" + lineNum + ":" + line + "," + columnIndexBindings + "," + targets + ")";
        }
    }


    /** bind object for the column index and the bound value */
    public static class ColumnIndexBinding {
        public String name;
        public int index;
        public String value;

        public ColumnIndexBinding(String name, int index, String value) {
            this.name = name;
            this.index = index;
            this.value = value;
        }

        @Override
        public String toString() {
            return "column(" + name + "," + index + "," + value + ")";
        }
    }

    //////////
    //
    //
    //          aggregation
    //
    //
    ////////

    public interface TakeColumn {
        void run(LineRunningState state, TakeColumnRunner target);
    }

    public interface TakeColumnRunner {
        void run(LineRunningState state, ColumnIndexBinding binding, Object value);
    }

    /** one cell aggregated from the values */
    public static class Cell {
        public int lineIndex;
        public Object rowSortKey;
        public Object columnSortKey;
        public String columnLabel;
        public String rowLabelName;
        public String rowLabel;
        public Object value;

        public Cell(int lineIndex) {
            this.lineIndex = lineIndex;
        }

        public Object getRowSortKey() {
            // Unset sort keys are reported as nullKey, which compare() places before all real
            // keys.
            if (rowSortKey == null) {
                return nullKey;
            } else {
                return rowSortKey;
            }
        }

        public Object getColumnSortKey() {
            if (columnSortKey == null) {
                return nullKey;
            } else {
                return columnSortKey;
            }
        }

        @Override
        public String toString() {
            return "cell(line=" + lineIndex + ",col=" + columnLabel + ",row=" + rowLabel + "val=" + value + ",rowSort="+ rowSortKey +")";
        }
    }

    /** the abstraction object for accumulating cells.
     * The cells are accumulated for each row-label and column-label */
    public static class CellAggregation {
        protected Map<String, Map<String, Cell>> rowToColumnToCell = new LinkedHashMap<>();
        protected Set<String> rowLabelNames = new LinkedHashSet<>();
        protected Map<String,Object> columnLabelsToSortKey = new LinkedHashMap<>();
        protected Map<String,Object> rowLabelsToSortKey = new LinkedHashMap<>();
        protected Function<Set<String>,String> rowHeadLabel;

        public CellAggregation(Function<Set<String>, String> rowHeadLabel) {
            this.rowHeadLabel = rowHeadLabel;
        }

        /**
         * Cells with the same row and column label overwrite earlier ones, so the last line added
         * wins that position; a label's sort key, however, is the minimum over all its cells.
         */
        public void add(List<Cell> cells) {
            for (Cell cell : cells) {
                // A null rowLabel or columnLabel is a valid key for these LinkedHashMaps and
                // becomes a null label in the output.
                rowToColumnToCell.computeIfAbsent(cell.rowLabel, r -> new LinkedHashMap<>())
                        .put(cell.columnLabel, cell);
                //TODO: for example, what is selected  {MIN,MAX} for labels?
                columnLabelsToSortKey.compute(cell.columnLabel, (n, exKey) -> selectColumnKey(n, exKey, cell.getColumnSortKey()));
                rowLabelsToSortKey.compute(cell.rowLabel, (n, exKey) -> selectColumnKey(n, exKey, cell.getRowSortKey()));
                // Only cells whose row label came from a named binding contribute a name; labels
                // from fixed indices have a null name and are skipped.
                if (cell.rowLabelName != null) {
                    rowLabelNames.add(cell.rowLabelName);
                }
            }
        }

        /**
         * Keeps the smallest sort key seen for a label under compare(), so a label seen on several
         * lines sorts by its minimum key; the name argument is not used.
         */
        public Object selectColumnKey(String name, Object exKey, Object cKey) {
            if (exKey == null) {
                return cKey;
            } else {
                int c = compare(exKey, cKey);
                // On a tie the existing key is kept.
                if (c > 0) {
                    return cKey;
                } else {
                    return exKey;
                }
            }
        }

        /**
         * Builds a table whose first row is the header (row-head label, then column labels) and
         * whose following rows are a row label followed by one value per column label, in sorted
         * order.
         */
        public PlotterData build() {
            // Capacity is one row per distinct row label plus one for the header.
            PlotterData data = PlotterData.create(rowToColumnToCell.size() + 1);
            // Defaults must be filled in before sorting; otherwise all unkeyed labels tie and
            // their relative order would depend on the stable sort alone.
            setDefaultKey(columnLabelsToSortKey);
            setDefaultKey(rowLabelsToSortKey);
            List<String> columnLabels = toLabels(columnLabelsToSortKey);
            List<String> rowLabels= toLabels(rowLabelsToSortKey);

            List<Object> head = new ArrayList<>(columnLabels.size() + 1);
            // The row-head label is computed from the row-label names collected across all cells,
            // e.g. names {"x","y"} give "x:y" with the default join.
            head.add(rowHeadLabel.apply(rowLabelNames));
            head.addAll(columnLabels);
            data.add(head);
            for (String row : rowLabels) {
                // Every label in rowLabelsToSortKey was also put into rowToColumnToCell by add(),
                // so this lookup does not return null.
                Map<String, Cell> cToC = rowToColumnToCell.get(row);

                data.add(withHead(row,
                    columnLabels.stream()
                            .map(c -> toData(cToC.get(c)))
                            .collect(Collectors.toList())));
            }
            return data;
        }

        /**
         * Replaces missing keys with the label's insertion position, so unkeyed labels keep
         * first-seen order. Example: labels a, b, c with keys null, 5, null become 0, 5, 2, giving
         * order a, c, b.
         */
        private void setDefaultKey(Map<String, Object> labelToSortKey) {
            int num = 0;
            for (Map.Entry<String, Object> e : labelToSortKey.entrySet()) {
                if (e.getValue() == null || e.getValue().equals(nullKey)) {
                    e.setValue(num);
                }
                // Counting every entry, not only replaced ones, means the position matches the
                // label's index in first-seen order.
                ++num;
            }
        }

        private List<String> toLabels(Map<String, Object> labelToSortKey) {
            return labelToSortKey.entrySet().stream()
                    .sorted(Map.Entry.<String, Object>comparingByValue(PlotterDataBuilder::compare))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
        }

        /**
         * Smallest explicit row sort key among the cells, using the row label itself where a cell
         * has none; defVal is returned when the map is empty.
         */
        public Object toRowSortKey(Map<String, Cell> colToCell, Object defVal) {
            return colToCell.values().stream()
                    .map(c -> c.getRowSortKey().equals(nullKey) ? c.rowLabel : c.rowSortKey)
                    .filter(Objects::nonNull)
                    .min(PlotterDataBuilder::compare).orElse(defVal);
        }

        /**
         * Mutates and returns the given list; the list from Collectors.toList() in build() accepts
         * insertion at index 0.
         */
        public List<Object> withHead(String h, List<Object> es) {
            es.add(0, h);
            return es;
        }

        /**
         * Missing cells are filled with a Double zero so every row has one entry per column label.
         */
        public Object toData(Cell cell) {
            if (cell == null) {
                return 0.0; //support the empty cell
            } else {
                return cell.value;
            }
        }
    }


    public static class NullKey {
    }
    /**
     * Shared sentinel standing for "no sort key given"; compare() orders it, like null, before
     * every real key.
     */
    public static NullKey nullKey = new NullKey();

    /**
     * Total ordering used for sort keys: null and nullKey sort first and tie with each other,
     * equal objects tie, same-class Comparables use their own order, mixed Numbers compare as
     * doubles (so Integer 2 sorts before Long 3), and anything else falls back to class name, then
     * toString().
     */
    public static int compare(Object l, Object r) {
        if (l == null || l.equals(nullKey)) {
            if (r == null || r.equals(nullKey)) {
                return 0;
            } else {
                return -1;
            }
        } else {
            if (r == null || r.equals(nullKey)) {
                return 1;
            } else {
                if (l.equals(r)) {
                    return 0;
                } else {
                    // Same class is required before calling compareTo, so a String is never passed
                    // to Integer.compareTo and no ClassCastException can arise here.
                    if (l.getClass().equals(r.getClass()) && l instanceof Comparable) {
                        return ((Comparable) l).compareTo(r);
                    } else if (l instanceof Number && r instanceof Number) {
                        return Double.compare(((Number) l).doubleValue(), ((Number) r).doubleValue());
                    } else {
                        // Different non-numeric classes are grouped by class name, e.g. every
                        // java.lang.Integer key sorts before every java.lang.String key regardless
                        // of value.
                        int c = l.getClass().getName().compareTo(r.getClass().getName());
                        if (c == 0) {
                            return l.toString().compareTo(r.toString());
                        } else {
                            return c;
                        }
                    }
                }
            }
        }
    }

 }

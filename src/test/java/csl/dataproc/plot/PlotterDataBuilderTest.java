/*
 * Builds PlotterData tables with PlotterDataBuilder's chained line specs, from a CSV file and from
 * in-memory rows. The expected tables have a header row of a head label and the column labels,
 * then one row per row label. The tests show that each input line goes to the first spec that
 * matches and that labels sort by their smallest key. They also show that missing cells become
 * 0.0, that occurrence labels count from 0, and how compare orders mixed keys.
 */
package csl.dataproc.plot;

import csl.dataproc.csv.CsvReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlotterDataBuilderTest {
    @TempDir
    Path dir;

    @Test
    void buildsTableFromCsv() throws Exception {
        Path file = dir.resolve("sales.csv");
        Files.writeString(file, "item,x,y\na,1,2\nb,3,4\n");
        try (CsvReader reader = new CsvReader(file)) {
            PlotterData data = PlotterDataBuilder.create()
                    .selectLine().line(0).bindColumnIndexOneOf("value", "x", "y").endLine()
                    .selectLine()
                        .takeValueWithColumnLabel("value", (String s) -> Double.parseDouble(s))
                        .takeRowLabel(0)
                    .endLine()
                    .rowHeadLabel("item")
                    .run(reader);
            // The lambda parses the CSV text into Doubles, and rowHeadLabel fills the header's
            // first cell with "item".
            assertEquals(List.of(List.of("item", "x", "y"), List.of("a", 1.0, 2.0), List.of("b", 3.0, 4.0)), data);
        }
    }

    @Test
    void buildsTableFromListRows() {
        List<List<Object>> rows = List.of(
                List.of("name", "x", "y"),
                List.of("a", 1, 2),
                List.of("b", 3, 4));
        PlotterData data = PlotterDataBuilder.create()
                .selectLine().line(0).bindColumnIndex("name").bindColumnIndexOneOf("value", "x", "y").endLine()
                .selectLine().takeValueWithColumnLabel("value").takeRowLabel("name").endLine()
                .run(rows);
        // With no converter, the values stay Integers, just as they appear in the rows.
        assertEquals(List.of(List.of("name", "x", "y"), List.of("a", 1, 2), List.of("b", 3, 4)), data);
    }

    @Test
    void firstMatchingLineSpecTakesEachLine() {
        List<List<Object>> rows = List.of(
                List.of("kind", "v"),
                List.of("p", 1),
                List.of("q", 2),
                List.of("p", 3),
                List.of("q", 4));
        PlotterData data = PlotterDataBuilder.create()
                .selectLine().line(0).bindColumnIndex("kind").endLine()
                .selectLine().line(1).takeValue(1).endLine()
                .selectLine().lineGreaterThan(2).lineColumn(0, "q").takeValue(1).endLine()
                .selectLine().lineColumn("kind", "p").takeValue(1, (Integer v) -> v * 10).endLine()
                .run(rows);
        // Without a row label, each row is labelled with its line number as text: "1", "3" and
        // "4".
        assertEquals(List.of(List.of("", "1"), List.of("1", 1), List.of("3", 30), List.of("4", 4)), data);
    }

    @Test
    void labelsSortByTheirSmallestKeyAndMissingCellsAreZero() {
        List<List<Object>> rows = List.of(
                Arrays.asList("b", "x", 5, 1.5),
                Arrays.asList("a", "y", 1, 2.5),
                Arrays.asList("c", "x", null, 3.5),
                Arrays.asList("b", "y", 7, 4.5),
                Arrays.asList("d", "x", null, 5.5));
        // b appears with row keys 5 and 7 and sorts by 5, so it comes last. The column key maps x
        // to 2 and y to 1, so y precedes x. A label with no line for a column, such as a under x,
        // gets 0.0.
        PlotterData data = PlotterDataBuilder.create()
                .selectLine()
                    .takeValue(3).takeRowLabel(0).takeColumnLabel(1).takeRowSortKey(2)
                    .takeColumnSortKey(1, (String s) -> s.equals("x") ? 2 : 1)
                .endLine()
                .rowHeadLabel("who")
                .run(rows);
        assertEquals(List.of(
                List.of("who", "y", "x"),
                List.of("a", 2.5, 0.0),
                List.of("c", 0.0, 3.5),
                List.of("d", 0.0, 5.5),
                List.of("b", 4.5, 1.5)), data);
    }

    @Test
    void occurrencesCountFromZero() {
        List<List<Object>> rows = List.of(List.of("a", 1), List.of("b", 2), List.of("a", 3));
        PlotterData data = PlotterDataBuilder.create()
                .selectLine().takeValue(1).takeColumnLabel(0).takeOccurrencesRowLabel(0).endLine()
                .run(rows);
        // The first "a" line is occurrence 0 and the second is occurrence 1, while "b" occurs only
        // at 0. So row 1 has 3 under a and 0.0 under b.
        assertEquals(List.of(List.of("", "a", "b"), List.of("0", 1, 2), List.of("1", 3, 0.0)), data);
    }

    @Test
    void compareOrdersKeys() {
        // null equals nullKey and sorts below numbers. Numbers of different boxed types compare by
        // value, so 2.5 > 2, and numbers sort below strings.
        assertEquals(0, PlotterDataBuilder.compare(null, PlotterDataBuilder.nullKey));
        assertTrue(PlotterDataBuilder.compare(null, 1) < 0);
        assertTrue(PlotterDataBuilder.compare(1, PlotterDataBuilder.nullKey) > 0);
        assertTrue(PlotterDataBuilder.compare("a", "b") < 0);
        assertTrue(PlotterDataBuilder.compare(5, 3L) > 0);
        assertTrue(PlotterDataBuilder.compare(2.5, 2) > 0);
        assertTrue(PlotterDataBuilder.compare(9, "a") < 0);
        assertTrue(PlotterDataBuilder.compare("a", 9) > 0);
    }
}

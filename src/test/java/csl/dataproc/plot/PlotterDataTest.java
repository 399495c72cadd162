/*
 * Checks that PlotterData, which compares equal to a plain list of row lists, grows rows and
 * columns on demand, padding gaps with 0.0, and that its column accessors keep pointing at the
 * same cell when rows or columns are inserted before them.
 */
package csl.dataproc.plot;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PlotterDataTest {
    @Test
    void setAndAddCellsGrowTheTable() {
        // Writing row 1, column 2 of an empty table leaves row 0 empty and pads row 1 with 0.0,
        // yet getCell(0, 2) still reads 0.0 and the column size is the longest row, 3.
        PlotterData data = PlotterData.create().setCell(1, 2, "x");
        assertEquals(List.of(List.of(), List.of(0.0, 0.0, "x")), data);
        assertEquals(3, data.getColumnSize());
        assertEquals(0.0, data.getCell(0, 2));

        // addCell inserts rather than overwrites: "y" at index 1 pushes "x" from index 2 to 3,
        // making the column size 4.
        data.addCell(1, 1, "y").addCell(0, 2, "z");
        assertEquals(List.of(List.of(0.0, 0.0, "z"), List.of(0.0, "y", 0.0, "x")), data);
        assertEquals(4, data.getColumnSize());
    }

    @Test
    void accessorsFollowAddedRowsAndColumns() {
        PlotterData data = PlotterData.create().addRow(List.of(1, 2)).addRow(List.of(3, 4));
        PlotterData.PlotterDataColumn second = data.getColumn(1).moveRow(1);
        data.addRowFirst(List.of(5, 6)).addRow(List.of(7, 8));
        assertEquals(2, second.getRowIndex());
        assertEquals(4, second.get());

        PlotterData.PlotterDataColumn added = data.addColumn();
        assertEquals(List.of(List.of(5, 6, 0.0), List.of(1, 2, 0.0), List.of(3, 4, 0.0), List.of(7, 8, 0.0)), data);
        // The new accessor starts at row 0, so setAll writes 9 and 10 down rows 0 and 1.
        added.setAll(9, 10);
        assertEquals(List.of(5, 6, 9), data.get(0));
        assertEquals(List.of(1, 2, 10), data.get(1));

        data.addColumnFirst().set("r");
        assertEquals(List.of("r", 5, 6, 9), data.get(0));
        assertEquals(List.of(0.0, 3, 4, 0.0), data.get(2));
        assertEquals(2, second.getColumnIndex());
        assertEquals(4, second.get());
        assertEquals(3, added.getColumnIndex());
    }

    @Test
    void columnAccessorMovesDownItsRows() {
        PlotterData data = PlotterData.create();
        PlotterData.PlotterDataColumn column = data.addColumn();
        column.set(1).setAll(2, 3);
        assertEquals(List.of(List.of(1), List.of(2), List.of(3)), data);

        // update changes row 1 (2 to 20), updateRest row 2 (3 to 4), leaving the accessor one past
        // the end, at 3.
        column.moveRow(1).update(1, (Integer v) -> v * 10).updateRest((Integer v) -> v + 1);
        assertEquals(List.of(List.of(1), List.of(20), List.of(4)), data);
        assertEquals(3, column.getRowIndex());

        column.moveRow(1).setRest(r -> r * 100);
        assertEquals(List.of(List.of(1), List.of(100), List.of(200)), data);
        assertEquals(3, column.getRowIndex());

        assertThrows(IndexOutOfBoundsException.class, () -> data.getColumn(1));
    }
}

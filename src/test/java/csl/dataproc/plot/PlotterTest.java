/*
 * Checks where Plotter draws in its image: bars in a split plot area, the order in which plots
 * move from area to area, and a horizontal line below the area being dropped. Pixels are compared
 * with the alpha byte masked off.
 */
package csl.dataproc.plot;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlotterTest {
    static final int WHITE = Color.white.getRGB() & 0xffffff;

    static int rgb(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xffffff;
    }

    @Test
    void drawsBarsWhereTheWorkedExamplesSay() {
        Plotter plotter = Plotter.factory().createImage(1600, 1200);
        // From the numbers below: the plot area starts at x 160 and its height of 900 runs from y
        // 1080 up to 180. Each of the 4 groups is 320 wide and holds 3 slots of 96 after a 16
        // margin. Bar i goes to group i / 3, slot i % 3.
        plotter.splitArea(4, 3);
        plotter.plotColumnLabels("a", "b", "c");
        double[] values = {0.2, 0.4, 0.6, 0.8, 1.0, 0.5};
        for (double v : values) {
            plotter.plot("x", String.valueOf(v), v);
        }
        plotter.plotLineHorizontal("0.5", 0.5);
        plotter.plotLineVerticalRows();
        plotter.plotFrame();
        plotter.plotTitleLabel("title");
        BufferedImage image = plotter.endImage();

        // row 1, column 2 starts at 688, its bar is 76.8 wide in a 96 wide slot; p 0.5 puts its top at 630
        int color2 = Plotter.indexColor(2, 3).getRGB() & 0xffffff;
        // Bar 5 (p 0.5) is centred in its slot, spanning x 697.6 to 774.4 and y 630 to 1080, so x
        // 696 and y 627 fall outside it.
        assertEquals(color2, rgb(image, 699, 632));
        assertEquals(color2, rgb(image, 773, 1078));
        assertEquals(WHITE, rgb(image, 696, 700));
        assertEquals(WHITE, rgb(image, 736, 627));
        for (int i = 0; i < 5; ++i) {
            int row = i / 3;
            int column = i % 3;
            int centerX = 160 + 320 * row + 16 + 96 * column + 48;
            int top = (int) Math.ceil(1080 - 900 * values[i]);
            // For example, i = 4 (p 1.0) is group 1, slot 1, centre 160 + 320 + 16 + 96 + 48 =
            // 640, top 180: y 182 has the bar colour and y 177 is white.
            assertEquals(Plotter.indexColor(column, 3).getRGB() & 0xffffff, rgb(image, centerX, top + 2), "bar " + i);
            assertEquals(WHITE, rgb(image, centerX, top - 3), "above bar " + i);
        }
    }

    @Test
    void targetMovesBeforeTheNextPlot() {
        Plotter plotter = new Plotter(100, 100);
        plotter.splitArea(2, 2);
        // By default the column advances first, then the row, wrapping to (0, 0) after the fourth
        // area; the getters report the area just plotted.
        int[][] expected = {{0, 0}, {0, 1}, {1, 0}, {1, 1}, {0, 0}};
        for (int[] target : expected) {
            plotter.plot("", "", 0.5);
            assertEquals(target[0], plotter.getCurrentRow());
            assertEquals(target[1], plotter.getCurrentColumn());
        }

        plotter.topRow();
        plotter.setTargetMoving(Plotter.PlotTargetMoving.NextRow);
        plotter.setCurrentColumn(1);
        // With NextRow the plot at (0, 1) is followed by one at the next row's column 0.
        plotter.plot("", "", 0.5);
        plotter.plot("", "", 0.5);
        assertEquals(1, plotter.getCurrentRow());
        assertEquals(0, plotter.getCurrentColumn());

        plotter.topRow();
        plotter.setTargetMoving(Plotter.PlotTargetMoving.NextRowOfSameColumn);
        int[][] sameColumn = {{0, 0}, {1, 0}, {0, 1}, {1, 1}, {0, 0}};
        for (int[] target : sameColumn) {
            plotter.plot("", "", 0.5);
            assertEquals(target[0], plotter.getCurrentRow());
            assertEquals(target[1], plotter.getCurrentColumn());
        }

        plotter.setTargetMoving(Plotter.PlotTargetMoving.None);
        plotter.plot("", "", 0.5);
        plotter.plot("", "", 0.5);
        assertEquals(0, plotter.getCurrentRow());
        assertEquals(0, plotter.getCurrentColumn());
    }

    @Test
    void horizontalLineOutsideTheAreaIsIgnored() {
        Plotter plotter = new Plotter(1600, 1200);
        // p -0.1 maps to y 1080 + 90 = 1170, below the area, where nothing may appear; p 0.5 maps
        // to y 630.
        plotter.plotLineHorizontal("", -0.1);
        plotter.plotLineHorizontal("", 0.5);
        BufferedImage image = plotter.endImage();
        int grey = new Color(0.4f, 0.4f, 0.4f).getRGB() & 0xffffff;
        boolean below = false;
        boolean middle = false;
        for (int x = 170; x < 180; ++x) {
            below |= rgb(image, x, 1170) != WHITE;
            middle |= rgb(image, x, 630) == grey;
        }
        assertFalse(below);
        assertTrue(middle);
    }
}

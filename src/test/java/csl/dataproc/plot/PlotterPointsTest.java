package csl.dataproc.plot;

import org.junit.jupiter.api.Test;

import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlotterPointsTest {
    /**
     * Alpha is masked off so only the colour is compared.
     */
    static final int COLOR = Plotter.indexColor(0, 1).getRGB() & 0xffffff;

    /** a 400x300 plot with a plot area from (40, 45) to (360, 270), drawn without antialiasing */
    static PlotterPoints create() {
        PlotterPoints plotter = (PlotterPoints) PlotterPoints.factory().createImage(400, 300);
        // Without antialiasing, edge pixels keep the exact column colour that near() compares for
        // equality.
        plotter.getGraphics().setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        return plotter;
    }

    /** whether the column colour is within 3 pixels of (x, y) */
    static boolean near(BufferedImage image, int x, int y) {
        // A 7x7 window allows for rounding, so (x, y) must be at least 3 pixels inside the image.
        for (int dx = -3; dx <= 3; ++dx) {
            for (int dy = -3; dy <= 3; ++dy) {
                if ((image.getRGB(x + dx, y + dy) & 0xffffff) == COLOR) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void pointsAndLinesAtTheSlotCenters() {
        PlotterPoints plotter = create();
        plotter.splitArea(2, 1);
        plotter.plot("", "", 0.2);
        plotter.plotLine();
        plotter.plot("", "", 0.8);
        plotter.plotLine();
        BufferedImage image = plotter.endImage();
        // the rows' slots are 160 wide: centers at x 120 and 280; p 0.2 and 0.8 at y 225 and 90
        assertTrue(near(image, 120, 225));
        assertTrue(near(image, 280, 90));
        // The line from (120, 225) to (280, 90) passes (200, 157.5); (60, 112) lies left of the
        // segment.
        assertTrue(near(image, 200, 157));
        assertFalse(near(image, 60, 112));
    }

    @Test
    void plotsAtFractionsOfTheAreaCenteringTheShape() {
        PlotterPoints plotter = create();
        plotter.setPlotIndexShape((n, cols) -> new Rectangle2D.Double(0, 0, 20, 4));
        plotter.splitArea(1, 1);
        plotter.plot("", 0.5, 0.5);
        BufferedImage image = plotter.endImage();
        // centered on (200, 157.5): the 20x4 outline runs from y 155.5 to 159.5
        assertTrue(near(image, 200, 157));
        // y 149 is 6.5 above the outline's top, beyond near()'s 3 pixels.
        assertFalse(near(image, 200, 149));
    }
}

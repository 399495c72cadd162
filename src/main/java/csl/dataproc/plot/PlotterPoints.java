/*
 * Draws each plotted value as an outlined shape centred on a computed point, with one shape per
 * column, instead of as a bar. The point positions come from the shared layout fields of Plotter.
 * splitArea must run first: it allocates the per-column position history and builds the column
 * shapes from plotIndexShape. Each plot call shifts that column's history, so a following plotLine
 * can join the column's last two points. A target move is left pending after every point and is
 * carried out at the start of the next labelled plot.
 */
package csl.dataproc.plot;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * plotter for 2D point data
 */
public class PlotterPoints extends Plotter {
    /**
     * One shape per column, built by splitArea and picked by currentColumn; shapes are built with
     * their corner at the origin and are translated when drawn.
     */
    protected List<Shape> columnShapes;
    /**
     * Per-column [x, y] device positions of the previous and current point; an x of 0 means no
     * point yet, which plotLine relies on.
     */
    protected double[][] plotPrevious;
    protected double[][] plotCurrent;

    /**
     * Read only inside splitArea, so changing it later leaves the existing columnShapes in place
     * until splitArea runs again.
     */
    protected PlotIndexShape plotIndexShape;
    /**
     * When true, the legend shows a horizontal line rather than the column's point shape.
     */
    protected boolean plotColumnLabelShapeLine;

    public void setPlotIndexShape(PlotIndexShape plotIndexShape) {
        this.plotIndexShape = plotIndexShape;
    }

    public void setPlotColumnLabelShapeLine(boolean plotColumnLabelShapeLine) {
        this.plotColumnLabelShapeLine = plotColumnLabelShapeLine;
    }

    /**
     * Gives 1x1 dots and a line legend for line-chart style output; call it before splitArea so
     * the shapes are built from indexShapeDot.
     */
    public void setPlotIndexShapeForLine() {
        setPlotIndexShape(this::indexShapeDot);
        setPlotColumnLabelShapeLine(true);
    }

    public static class PlotterFactoryPoints extends PlotterFactory {
        @Override
        public Plotter createImage(int width, int height) {
            return new PlotterPoints(width, height);
        }

        @Override
        public Plotter createImage(BufferedImage image, int width, int height) {
            return new PlotterPoints(image, width, height);
        }

        @Override
        public Plotter create(Graphics2D g, double width, double height) {
            return new PlotterPoints(g, width, height);
        }

        @Override
        public Plotter create(Graphics2D g) {
            return new PlotterPoints(g);
        }
    }

    public interface PlotIndexShape {
        Shape indexShape(int n, int cols);
    }

    protected static PlotterFactoryPoints factoryPoints = new PlotterFactoryPoints();


    public static PlotterFactoryPoints factory() {
        return factoryPoints;
    }

    public PlotterPoints(int width, int height) {
        super(width, height);
        // Row slots are one column wide with no gap, because plot() places a point at
        // plotAreaLeftX + currentRow * plotAreaRowWidth.
        plotAreaRowWidth = plotAreaColumnWidth;
        plotAreaRowMarginX = 0;

        targetMoving = PlotTargetMoving.NextRowOfSameColumn;

        plotIndexShape = this::indexShape;
        plotColumnLabelShapeLine = false;
    }

    public PlotterPoints(BufferedImage image, int width, int height) {
        super(image, width, height);
        plotAreaRowWidth = plotAreaColumnWidth;
        plotAreaRowMarginX = 0;

        targetMoving = PlotTargetMoving.NextRowOfSameColumn;

        plotIndexShape = this::indexShape;
        plotColumnLabelShapeLine = false;
    }

    public PlotterPoints(Graphics2D g, double width, double height) {
        super(g, width, height);
        plotAreaRowWidth = plotAreaColumnWidth;
        plotAreaRowMarginX = 0;

        targetMoving = PlotTargetMoving.NextRowOfSameColumn;

        plotIndexShape = this::indexShape;
        plotColumnLabelShapeLine = false;
    }


    public PlotterPoints(Graphics2D g) {
        super(g);
        plotAreaRowWidth = plotAreaColumnWidth;
        plotAreaRowMarginX = 0;

        targetMoving = PlotTargetMoving.NextRowOfSameColumn;

        plotIndexShape = this::indexShape;
        plotColumnLabelShapeLine = false;
    }

    /**
     * Every column gets the same circle, whose diameter is 1% of the width but at least 3: width
     * 800 gives 8, width 200 gives 3.
     */
    public Shape indexShape(int n, int cols) {
        double size = Math.max(3, getWidth() * 0.01);
        return new Ellipse2D.Double(0,0,size,size);
    }

    /** shape for {@link #setPlotIndexShapeForLine()}, see {@link #setColumnShapes(List)} */
    public Shape indexShapeDot(int n, int cols) {
        return new Ellipse2D.Double(0,0,1,1);
    }

    public void setColumnShapes(List<Shape> columnShapes) {
        this.columnShapes = columnShapes;
    }

    @Override
    public void plotAreaBackground() {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        super.plotAreaBackground();
    }

    @Override
    public void splitArea(int rows, int cols) {
        // The column width is forced back to the row width after the base split. The arrays are
        // then reallocated, which drops earlier points, and the shapes are rebuilt: cols = 3 calls
        // indexShape(0..2, 3).
        super.splitArea(rows, cols);
        setPlotAreaColumnWidth(plotAreaRowWidth);
        setPlotAreaRowMarginX(0);
        plotPrevious = new double[cols][2];
        plotCurrent = new double[cols][2];
        setColumnShapes(IntStream.range(0, cols)
                .mapToObj(i -> plotIndexShape.indexShape(i, cols))
                .collect(Collectors.toList()));
    }

    @Override
    protected Shape plotColumnLabelShape(int col, double legendWidth, double legendHeight) {
        if (plotColumnLabelShapeLine) {
            return new Line2D.Double(0, 0, legendWidth, 0);
        } else if (columnShapes != null && col < columnShapes.size()) {
            return columnShapes.get(col % columnShapes.size());
        } else {
            return super.plotColumnLabelShape(col, legendWidth, legendHeight);
        }
    }

    @Override
    protected void plotPointDrawShape(Shape shape) {
        g.draw(shape);
    }

    /** if a {@link #plotTargetMove()} is pending, run it before plot */
    @Override
    public void plot(String xAxisLabel, String valueLabel, double p) {
        if (targetNotMovedYet) {
            plotTargetMove();
        }

        // Start x of the current row slot, e.g. left 50, row 2 and row width 20 give 90; the point
        // is centred half a column width further right.
        double colStartX = plotAreaLeftX + currentRow * plotAreaRowWidth;
        double colHeight = plotAreaHeight * p;
        // Java y grows downward, so p = 0 lands on the plot bottom and p = 1 at the top: height
        // 400, bottom 40, area height 300 and p 0.5 give 400 - 190 = 210.
        double colStartY = height - (plotAreaBottomY + colHeight);

        double plotCurrentX = colStartX + plotAreaColumnWidth / 2;

        plotXY(xAxisLabel, valueLabel, colStartX, plotCurrentX, colStartY);
    }

    /** px and py in [0,1] : plot at pos (px,py) */
    public void plot(String valueLabel, double px, double py) {
        // Free positioning with no pending target move carried out first; the x value is both slot
        // start and point centre, and the x-axis label is empty.
        double colWidth = plotAreaWidth * px;
        double colHeight = plotAreaHeight * py;

        double colStartX = plotAreaLeftX + colWidth;
        double colStartY = height - (plotAreaBottomY + colHeight);

        plotXY("", valueLabel, colStartX, colStartX, colStartY);
    }

    protected void plotXY(String xAxisLabel, String valueLabel, double colStartX, double plotCurrentX, double plotCurrentY) {
        // Without a paint for this column the graphics keep whatever paint was last set.
        if (columnPaints != null && currentColumn < columnPaints.size()) {
            g.setPaint(columnPaints.get(currentColumn));
        }
        g.setStroke(this.plotStoke);

        final Shape shape;
        if (columnShapes != null && currentColumn < columnShapes.size()) {
            shape = columnShapes.get(currentColumn);
        } else {
            shape = indexShape(currentColumn, columns);
        }

        // The history is shifted so that current becomes previous; a plotLine call right after
        // this joins the column's last two points.
        if (hasLineData(currentColumn)) {
            plotPrevious[currentColumn][0] = plotCurrent[currentColumn][0];
            plotPrevious[currentColumn][1] = plotCurrent[currentColumn][1];

            plotCurrent[currentColumn][0] = plotCurrentX;
            plotCurrent[currentColumn][1] = plotCurrentY;
        }

        //shape corner at (0,0)
        Rectangle bounds = shape.getBounds();
        double px = plotCurrentX - bounds.getWidth() / 2;
        double py = plotCurrentY - bounds.getHeight() / 2;

        g.translate(px, py);
        plotPointDrawShape(shape);
        g.translate(-px, -py);

        plotColumnLabel(xAxisLabel, valueLabel, colStartX, plotCurrentY);

        // Flags a target move that the next labelled plot() performs before drawing.
        targetNotMovedYet = true;
    }

    /**
     * False before splitArea or for a column beyond the allocated arrays.
     */
    private boolean hasLineData(int column) {
        return plotPrevious != null &&
                plotCurrent != null &&
                column < plotPrevious.length &&
                column < plotCurrent.length;
    }

    /** connects the previous and the current point of the current column; no line if either x is 0 */
    public void plotLine() {
        // Call after plot(); on a column's first point the previous x is still 0 from allocation,
        // so no line is drawn.
        int column = currentColumn;
        if (column >= 0 && hasLineData(column) &&
            plotPrevious[column][0] != 0 &&
            plotCurrent[column][0] != 0) {
            Line2D line = new Line2D.Double(plotPrevious[column][0], plotPrevious[column][1], plotCurrent[column][0], plotCurrent[column][1]);
            g.setStroke(plotStoke);
            if (columnPaints != null && column < columnPaints.size()) {
                g.setPaint(columnPaints.get(column));
            }
            g.draw(line);
        }
    }


    @Override
    public void plotLineVerticalColumnCurrent(String label) {
        // Centre of the current row slot as a fraction of the width: rows 4 and row 1 give 0.25 +
        // 0.125 = 0.375.
        double rowBase = 1.0 / rows;
        double colBase = rowBase / 2;
        plotLineVertical(label, rowBase * currentRow + colBase);
    }

    public List<Shape> getColumnShapes() {
        return columnShapes;
    }

    public PlotIndexShape getPlotIndexShape() {
        return plotIndexShape;
    }

    public boolean isPlotColumnLabelShapeLine() {
        return plotColumnLabelShapeLine;
    }
}

/*
 * Draws grouped bar charts onto a Graphics2D, which is either backed by a BufferedImage the
 * plotter creates or receives, or supplied by the caller. init stores the size, turns the margin
 * ratios into a pixel plot area with initArea, and fills the background. splitArea then divides
 * that area into rows (groups) of columns (bar slots) and picks one paint per column. plot draws
 * one bar at the current row/column cursor and defers moving the cursor, as chosen by
 * targetMoving, until the next plot call. The line, frame, legend and title methods share the same
 * geometry, where a value p in [0,1] is a fraction of the plot area's height or width.
 */
package csl.dataproc.plot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.TextLayout;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class Plotter {
    /**
     * Stays null when the plotter is built from a caller's Graphics2D; endImage returns it as is.
     */
    protected BufferedImage image;
    protected Graphics2D g;

    /**
     * Static and shared by all instances, but read only when an instance's fields are initialized,
     * so a change affects only plotters created afterwards.
     */
    public static double defaultWidth  = 1600;
    public static double defaultHeight = 1200;
    protected double width = defaultWidth;
    protected double height = defaultHeight;

    /**
     * Stays 0 until splitArea or setRows is called.
     */
    protected int rows;
    protected int columns = 1;
    /**
     * Margin sizes as fractions of width and height; initArea multiplies them out, with a floor of
     * 20 pixels per side.
     */
    protected double plotAreaLeftXRatio = 0.10;
    protected double plotAreaRightXRatio = 0.10;
    protected double plotAreaTopYRatio = 0.15;
    protected double plotAreaBottomYRatio = 0.10;

    /**
     * Pixel margins computed by initArea; these starting values are used only when initArea never
     * runs, as with the single-argument Graphics2D constructor.
     */
    protected double plotAreaLeftX = 20;
    protected double plotAreaRightX = 20;
    protected double plotAreaTopY = 100;
    protected double plotAreaBottomY = 100;

    protected double plotAreaWidth = 500;
    protected double plotAreaHeight = 500;

    protected Paint plotAreaBackground = Color.white;

    /**
     * Solid one-pixel stroke for fills, frames, legend swatches and text.
     */
    protected Stroke plotStoke = new BasicStroke(1);
    protected Paint plotLinePaint = new Color(0.4f, 0.4f, 0.4f);
    /**
     * Dashed pattern of 2 on and 2 off, used for the horizontal and vertical reference lines.
     */
    protected Stroke plotLineStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
            1.0f, new float[]{ 2.0f, 2.0f }, 2.0f);
    /**
     * The default spreads the columns evenly around the hue circle through the static indexColor.
     */
    protected PlotIndexColor plotIndexColor = Plotter::indexColor;
    protected Font plotFont;

    /**
     * Width of one bar slot, of one row group, and of the gap inside each group; splitArea
     * overwrites all three from the plot area width.
     */
    protected double plotAreaColumnWidth = 15;
    protected double plotAreaRowWidth = 60;
    protected double plotAreaRowMarginX = 5;

    /**
     * Cursor of the bar that plot draws; targetNotMovedYet is set after each plot so the next plot
     * first advances the cursor, which keeps it on the last drawn bar in between.
     */
    protected int currentRow;
    protected int currentColumn;
    protected List<Paint> columnPaints;
    protected boolean targetNotMovedYet = false;
    protected PlotTargetMoving targetMoving = PlotTargetMoving.NextColumn;

    /**
     * NextColumn walks a group's columns and then wraps to the next row; NextRow jumps to column 0
     * of the next row; NextRowOfSameColumn keeps the column across rows and advances it after the
     * last row; None never moves.
     */
    public enum PlotTargetMoving {
        NextColumn, NextRow, NextRowOfSameColumn, None
    }

    public static class PlotterFactory {
        public Plotter createImage(int width, int height) {
            return new Plotter(width, height);
        }

        public Plotter createImage(BufferedImage image, int width, int height) {
            return new Plotter(image, width, height);
        }

        public Plotter create(Graphics2D g, double width, double height) {
            return new Plotter(g, width, height);
        }

        public Plotter create(Graphics2D g) {
            return new Plotter(g);
        }
    }

    /**
     * Protected and static, so a subclass can assign a different factory that every caller of
     * factory() then uses.
     */
    protected static PlotterFactory factory = new PlotterFactory();

    public static PlotterFactory factory() {
        return factory;
    }

    /**
     * Allocates a TYPE_3BYTE_BGR image of the given size and paints its background at once through
     * init.
     */
    public Plotter(int width, int height) {
        this.image = createImage(width, height);
        init(image.createGraphics(), width, height);
    }

    public static BufferedImage createImage(int width, int height) {
        return new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
    }

    /**
     * The width and height given here, not the image's own size, set the background fill and the
     * margins.
     */
    public Plotter(BufferedImage image, int width, int height) {
        this.image = image;
        init(image.createGraphics(), width, height);
    }

    public Graphics2D getGraphics() {
        return g;
    }

    /**
     * Call only after all drawing: it disposes the graphics and sets g to null, so every drawing
     * method afterwards dereferences null.
     */
    public BufferedImage endImage() {
        g.dispose();
        this.g = null;
        return image;
    }

    public Plotter(Graphics2D g, double width, double height) {
        init(g, width, height);
    }

    /**
     * The size must be set before initArea, which derives the margins from it; initArea also
     * paints over the whole surface, erasing anything drawn earlier.
     */
    public void init(Graphics2D g, double width, double height) {
        this.g = g;
        setSize(width, height);
        initArea();
    }

    /**
     * Only stores g: no background is painted, and the size and plot-area fields keep their
     * starting values until init, or setSize and initArea, is called.
     */
    public Plotter(Graphics2D g) {
        this.g = g;
    }

    /**
     * The size and ratio setters do not recompute the plot area; call initArea after them.
     */
    public void setWidth(double width) {
        this.width = width;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setSize(double w, double h) {
        setWidth(w);
        setHeight(h);
    }

    public void setPlotAreaBackground(Paint plotAreaBackground) {
        this.plotAreaBackground = plotAreaBackground;
    }

    public void setPlotLinePaint(Paint plotLinePaint) {
        this.plotLinePaint = plotLinePaint;
    }

    public void setPlotAreaBaseXRatio(double plotAreaBaseXRatio) {
        setPlotAreaLeftXRatio(plotAreaBaseXRatio);
        setPlotAreaRightXRatio(plotAreaBaseXRatio);
    }

    public void setPlotAreaLeftXRatio(double plotAreaLeftXRatio) {
        this.plotAreaLeftXRatio = plotAreaLeftXRatio;
    }

    public void setPlotAreaRightXRatio(double plotAreaRightXRatio) {
        this.plotAreaRightXRatio = plotAreaRightXRatio;
    }

    public void setPlotAreaBaseYRatio(double plotAreaBaseYRatio) {
        setPlotAreaTopYRatio(plotAreaBaseYRatio);
        setPlotAreaBottomYRatio(plotAreaBaseYRatio);
    }

    public void setPlotAreaTopYRatio(double plotAreaTopYRatio) {
        this.plotAreaTopYRatio = plotAreaTopYRatio;
    }

    public void setPlotAreaBottomYRatio(double plotAreaBottomYRatio) {
        this.plotAreaBottomYRatio = plotAreaBottomYRatio;
    }

    public void setPlotIndexColor(PlotIndexColor plotIndexColor) {
        this.plotIndexColor = plotIndexColor;
    }

    public void setPlotStoke(Stroke plotStoke) {
        this.plotStoke = plotStoke;
    }

    public void setPlotLineStroke(Stroke plotLineStroke) {
        this.plotLineStroke = plotLineStroke;
    }

    public void setPlotFont(Font plotFont) {
        this.plotFont = plotFont;
    }

    public void setTargetMoving(PlotTargetMoving targetMoving) {
        this.targetMoving = targetMoving;
    }

    /**
     * Example: width 1600 and height 1200 at the default ratios give left and right margins of
     * 160, a top of 180 and a bottom of 120, leaving a 1280 by 900 plot area; with a width of 100
     * a 0.10 ratio gives 10, so the 20 floor applies.
     */
    public void initArea() {
        setPlotAreaLeftX(Math.max(width * plotAreaLeftXRatio, 20));
        setPlotAreaRightX(Math.max(width * plotAreaRightXRatio, 20));
        setPlotAreaTopY(Math.max(height * plotAreaTopYRatio, 20));
        setPlotAreaBottomY(Math.max(height * plotAreaBottomYRatio, 20));

        setPlotAreaWidth(width - plotAreaLeftX - plotAreaRightX);
        setPlotAreaHeight(height - plotAreaTopY - plotAreaBottomY);

        plotAreaBackground();
    }

    /**
     * Fills the whole surface, not only the plot area, and leaves the plot stroke and background
     * paint set on g.
     */
    public void plotAreaBackground() {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setStroke(plotStoke);
        g.setPaint(plotAreaBackground);
        g.fill(new Rectangle2D.Double(0, 0, width, height));
    }

    /**
     * Maps a column index and the column count to a color; splitArea calls it once per column.
     */
    public interface PlotIndexColor {
        Color indexColor(int i, int max);
    }

    /**
     * Example: a 1280-wide area split into 4 rows of 3 columns gives a row width of 320, a margin
     * of 32 and a column width of 96. The paints come from the current plotIndexColor, so set that
     * before calling this.
     */
    public void splitArea(int rows, int cols) {
        setRows(rows);
        setColumns(cols);
        setPlotAreaRowWidth(plotAreaWidth / rows);
        setPlotAreaRowMarginX(plotAreaRowWidth * 0.1);
        setPlotAreaColumnWidth((plotAreaRowWidth - plotAreaRowMarginX) / cols);
        setColumnPaints(IntStream.range(0, cols)
                .mapToObj(i -> plotIndexColor.indexColor(i, cols))
                .collect(Collectors.toList()));
    }

    /**
     * The hue is n/cols, so 4 columns get hues 0, 0.25, 0.5 and 0.75, all at saturation 0.75 and
     * brightness 0.65.
     */
    public static Color indexColor(int n, int cols) {
        float h = 1.0f / cols * n;
        return Color.getHSBColor(h, 0.75f, 0.65f);
    }

    public void setColumnPaints(List<Paint> columnPaints) {
        this.columnPaints = columnPaints;
    }

    public void plotColumnLabels(String... colNames) {
        plotColumnLabels(Arrays.asList(colNames));
    }

    /**
     * The legend box is 70% of the plot width, centered, starting halfway down the top margin and
     * 40% of it high, with a minimum of 10; each name gets an equal cell with its swatch in the
     * cell's left third. Example: a 1280 by 900 area with a 180 top margin and 3 names gives an
     * 896 by 72 frame at (352, 90), cells about 298.7 wide, 36-pixel swatches and legendX about
     * 31.8. An empty list draws only the frame.
     */
    public void plotColumnLabels(List<String> columnNames) {
        double width = plotAreaWidth * 0.7;
        double height = Math.max(10, plotAreaTopY * 0.4);
        double startX = plotAreaLeftX + (plotAreaWidth - width) / 2.0;
        double startY = Math.max(5, plotAreaTopY / 2.0);
        Rectangle2D frame = new Rectangle2D.Double(startX, startY, width, height);
        int n = columnNames.size();
        double colWidth = width / n;
        double colX = startX;
        double colY = startY;
        double legendHeight = height * 0.5;
        double legendY = colY + (height - legendHeight) / 2.0;
        double legendWidth = Math.min(legendHeight, colWidth);
        double legendX = Math.max((colWidth / 3.0 - legendWidth) / 2.0, 0);

        if (plotFont != null) {
            g.setFont(plotFont);
        }

        g.setPaint(plotLinePaint);
        g.setStroke(plotStoke);
        g.draw(frame);
        for (int i = 0; i < n; ++i) {
            String name = columnNames.get(i);
            // An empty name gets a swatch but no text, since TextLayout is only built for
            // non-empty strings.
            TextLayout layout = name.isEmpty() ? null : new TextLayout(name, g.getFont(), g.getFontRenderContext());

            // The modulo makes the paints repeat when there are more names than paints; with no
            // paints every swatch uses the current paint.
            if (columnPaints != null && !columnPaints.isEmpty()) {
                Paint p = columnPaints.get(i % columnPaints.size());
                g.setPaint(p);
            }

            // Moving the origin lets plotColumnLabelShape build shapes at (0,0); the translations
            // are undone in reverse order so later drawing keeps the original coordinates.
            g.translate(colX + legendX, legendY);
            g.setStroke(plotStoke);
            Shape shape = plotColumnLabelShape(i, legendWidth, legendHeight);
            Rectangle bounds = shape.getBounds();
            // Centers the shape's integer bounds in the swatch box; for the default rectangle both
            // offsets are about zero.
            double lx = (legendWidth - bounds.getWidth()) / 2.0;
            double ly = (legendHeight - bounds.getHeight()) / 2.0;
            g.translate(lx, ly);
            plotPointDrawShape(shape);
            g.translate(-lx, -ly);
            g.translate(-(colX + legendX), -legendY);

            g.setPaint(plotLinePaint);
            if (layout != null) {
                // Text starts one third into the cell; the baseline is the box's middle plus half
                // the text height, which roughly centers the glyphs vertically.
                layout.draw(g, (float) (colX + colWidth / 3.0), (float) (colY + height / 2.0 + layout.getBounds().getHeight() / 2.0));
            }

            colX += colWidth;
        }
    }

    /**
     * Hook for subclasses to draw other legend marks; the default fills the whole swatch box at
     * the origin.
     */
    protected Shape plotColumnLabelShape(int col, double legendWidth, double legendHeight) {
        return new Rectangle2D.Double(0, 0, legendWidth, legendHeight);
    }

    protected void plotPointDrawShape(Shape shape) {
        g.fill(shape);
    }

    /**
     * p is the bar height as a fraction of the plot area, growing up from its bottom edge.
     * Example: height 1200, bottom margin 120, plot height 900 and p 0.5 give a bar 450 high with
     * its top at y 630. With a row width of 320, margin of 32 and column width of 96, row 1 and
     * column 2 start at x 688, and the 76.8-wide bar is centered in the slot at x 697.6.
     */
    public void plot(String xAxisLabel, String valueLabel, double p) {
        // The advance happens here, at the start of the next call, so the first bar lands on the
        // starting cursor and the cursor stays on the drawn bar until then.
        if (targetNotMovedYet) {
            plotTargetMove();
        }

        double rowStartX = plotAreaLeftX + currentRow * plotAreaRowWidth;
        double colStartX = rowStartX + plotAreaRowMarginX / 2.0 + currentColumn * plotAreaColumnWidth;
        double colWidth = Math.max(1, plotAreaColumnWidth * 0.8);
        double colHeight = (plotAreaHeight) * p;
        double colStartY = height - (plotAreaBottomY + colHeight);
        Rectangle2D bar = new Rectangle2D.Double(colStartX + plotAreaColumnWidth / 2.0 - colWidth / 2.0, colStartY, colWidth, colHeight);
        if (plotFont != null) {
            g.setFont(plotFont);
        }
        // When the column has no paint, whatever paint g already holds is used, which after an
        // earlier label is plotLinePaint.
        if (columnPaints != null) {
            if (currentColumn < columnPaints.size()) {
                g.setPaint(columnPaints.get(currentColumn));
            }
        }
        g.setStroke(plotStoke);
        g.fill(bar);

        plotColumnLabel(xAxisLabel, valueLabel, colStartX, colStartY);

        targetNotMovedYet = true;
    }

    /**
     * The axis label goes below the plot area; the value label sits just above the bar top but is
     * pushed down to stay below the top margin, so bars reaching the top get their label drawn
     * over the bar.
     */
    protected void plotColumnLabel(String xAxisLabel, String valueLabel, double colStartX, double colStartY) {
        if (xAxisLabel != null && !xAxisLabel.isEmpty()) {
            TextLayout layout = new TextLayout(xAxisLabel, g.getFont(), g.getFontRenderContext());
            g.setPaint(plotLinePaint);
            layout.draw(g, labelXInBox(colStartX, plotAreaColumnWidth, layout), labelYBottom(layout));
        }
        if (valueLabel != null && !valueLabel.isEmpty()) {
            TextLayout layout = new TextLayout(valueLabel, g.getFont(), g.getFontRenderContext());
            g.setPaint(plotLinePaint);
            layout.draw(g, labelXInBox(colStartX, plotAreaColumnWidth, layout),
                    (float) Math.max(plotAreaTopY + layout.getAscent() + 1, colStartY - layout.getDescent() - 2));
        }
    }

    /**
     * Centers the text in the box; text wider than the box starts at startX instead of extending
     * past its left edge.
     */
    protected float labelXInBox(double startX, double boxWidth, TextLayout layout) {
        return (float) (startX + Math.max(0, (boxWidth - layout.getAdvance())) / 2.0);
    }

    /**
     * Baseline sits below the plot area's bottom edge by the text height plus 5 pixels.
     */
    protected float labelYBottom(TextLayout layout) {
        return (float) (height - plotAreaBottomY + layout.getBounds().getHeight() + 5);
    }

    /**
     * Values of p outside [0,1] are skipped silently; 0 is the bottom edge and 1 the top. The
     * label is right-aligned 5 pixels left of the plot area, with its baseline lowered by the
     * descent.
     */
    public void plotLineHorizontal(String label, double p) {
        if (p < 0 || p > 1) {
            return;
        }
        double colHeight = (plotAreaHeight) * p;
        double lineY = height - (plotAreaBottomY + colHeight);
        double lineX = plotAreaLeftX;
        double lineWidth = plotAreaWidth;
        Line2D.Double line = new Line2D.Double(lineX, lineY, lineX + lineWidth, lineY);
        g.setStroke(plotLineStroke);
        g.setPaint(plotLinePaint);
        g.draw(line);

        if (label != null && !label.isEmpty()) {
            TextLayout layout = new TextLayout(label, g.getFont(), g.getFontRenderContext());
            double labelX = lineX - layout.getAdvance() - 5.0;
            double labelY = lineY + layout.getDescent();
            layout.draw(g, (float) labelX, (float) labelY);
        }
    }

    /**
     * Example: with 4 rows and 3 columns, row 1 and column 2 give 0.25 + 2 × (0.25 / 3), about
     * 0.417 of the plot width, measured from an equal split of each row into columns with no
     * margin.
     */
    public void plotLineVerticalColumnCurrent(String label) {
        double rowBase = 1.0 / rows;
        double colBase = rowBase / columns;

        plotLineVertical(label, rowBase * currentRow + colBase * currentColumn);
    }

    /**
     * Draws rows - 1 unlabeled dividers between groups, so 4 rows put lines at 0.25, 0.5 and 0.75,
     * and 1 row draws none.
     */
    public void plotLineVerticalRows() {
        double base = 1.0 / rows;
        for (int i = 0; i < rows - 1; ++i) {
            plotLineVertical("", (i + 1) * base);
        }
    }

    /**
     * Values of p outside [0,1] are skipped; the label is centered on the line, below the plot
     * area, at the same baseline as the bar axis labels.
     */
    public void plotLineVertical(String label, double p) {
        if (p < 0 || p > 1) {
            return;
        }
        double lineWidth = plotAreaWidth * p;
        double lineX = plotAreaLeftX + lineWidth;
        double lineY = plotAreaTopY;
        double lineHeight = plotAreaHeight;
        Line2D.Double line = new Line2D.Double(lineX, lineY, lineX, lineY + lineHeight);
        g.setStroke(plotLineStroke);
        g.setPaint(plotLinePaint);
        g.draw(line);

        if (label != null && !label.isEmpty()) {
            TextLayout layout = new TextLayout(label, g.getFont(), g.getFontRenderContext());
            double labelX = lineX - layout.getAdvance() / 2.0;
            layout.draw(g, (float) labelX, labelYBottom(layout));
        }
    }

    /**
     * Centered over the plot area horizontally, with its baseline just below the top of the image
     * at the text height plus 5.
     */
    public void plotTitleLabel(String label) {
        TextLayout layout = new TextLayout(label, g.getFont(), g.getFontRenderContext());
        g.setStroke(plotStoke);
        g.setPaint(plotLinePaint);
        layout.draw(g, labelXInBox(plotAreaLeftX, plotAreaWidth, layout), (float) (layout.getBounds().getHeight() + 5));
    }

    /**
     * Centered under the plot area, with its baseline 5 pixels plus the descent above the image's
     * bottom edge.
     */
    public void plotXAxisLabel(String label) {
        TextLayout layout = new TextLayout(label, g.getFont(), g.getFontRenderContext());
        g.setStroke(plotStoke);
        g.setPaint(plotLinePaint);
        layout.draw(g, labelXInBox(plotAreaLeftX, plotAreaWidth, layout), (float) (height - layout.getDescent() - 5));
    }

    /**
     * Draws the text rotated -90 degrees so it reads bottom to top, centered on the plot area's
     * height; the rotation and translation are undone in reverse order to restore the transform.
     */
    public void plotYAxisLabel(String label) {
        TextLayout layout = new TextLayout(label, g.getFont(), g.getFontRenderContext());
        g.setStroke(plotStoke);
        g.setPaint(plotLinePaint);
        double labelX = layout.getBounds().getHeight() + 5;
        double labelY = plotAreaTopY + plotAreaHeight / 2.0 + layout.getAdvance() / 2.0f;
        double r = Math.toRadians(-90);
        g.translate(labelX, labelY);
        g.rotate(r);
        layout.draw(g, 0, 0);
        g.rotate(-r);
        g.translate(-labelX, -labelY);
    }

    /**
     * Outlines exactly the plot area computed by initArea.
     */
    public void plotFrame() {
        Rectangle2D b = new Rectangle2D.Double(plotAreaLeftX, plotAreaTopY, plotAreaWidth, plotAreaHeight);
        g.setStroke(plotStoke);
        g.setPaint(plotLinePaint);
        g.draw(b);
    }

    /**
     * Each branch clears targetNotMovedYet, so the cursor moves at most once per plot.
     */
    public void plotTargetMove() {
        switch (targetMoving) {
            case NextColumn:
                nextColumn(true);
                break;
            case NextRow:
                nextRow();
                break;
            case NextRowOfSameColumn:
                nextRowOfSameColumn(true);
                break;
            case None:
                targetNotMovedYet = false;
                break;
        }
    }

    public void nextColumn() {
        nextColumn(false);
    }

    /**
     * Without moveRow the column wraps inside the same row. Example with 3 columns and 4 rows:
     * column 2 of row 3 becomes column 0, and with moveRow the row also wraps from 3 to 0.
     */
    public void nextColumn(boolean moveRow) {
        ++currentColumn;
        if (currentColumn >= columns) {
            currentColumn = 0;

            if (moveRow) {
                ++currentRow;
                if (currentRow >= rows) {
                    currentRow = 0;
                }
            }
        }
        targetNotMovedYet = false;
    }

    /**
     * Always resets the column to 0, then wraps the row after the last one back to 0.
     */
    public void nextRow() {
        ++currentRow;
        if (currentRow >= rows) {
            currentRow = 0;
        }
        currentColumn = 0;
        targetNotMovedYet = false;
    }

    /**
     * Example with 4 rows and 3 columns: row 3 of column 1 becomes row 0 of column 2 when moveCol
     * is set, and row 0 of column 1 when it is not.
     */
    public void nextRowOfSameColumn(boolean moveCol) {
        ++currentRow;
        if (currentRow >= rows) {
            currentRow = 0;
            if (moveCol) {
                ++currentColumn;
                if (currentColumn >= columns) {
                    currentColumn = 0;
                }
            }
        }
        targetNotMovedYet = false;
    }


    /**
     * Also clears the pending move, so the next plot draws at row 0, column 0.
     */
    public void topRow() {
        currentRow = 0;
        currentColumn = 0;
        targetNotMovedYet = false;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public int getRows() {
        return rows;
    }

    /**
     * Setting rows or columns directly does not recompute widths or paints; splitArea does both.
     */
    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public double getPlotAreaLeftXRatio() {
        return plotAreaLeftXRatio;
    }

    public double getPlotAreaRightXRatio() {
        return plotAreaRightXRatio;
    }

    public double getPlotAreaTopYRatio() {
        return plotAreaTopYRatio;
    }

    public double getPlotAreaBottomYRatio() {
        return plotAreaBottomYRatio;
    }

    public double getPlotAreaLeftX() {
        return plotAreaLeftX;
    }

    public void setPlotAreaLeftX(double plotAreaLeftX) {
        this.plotAreaLeftX = plotAreaLeftX;
    }

    public double getPlotAreaRightX() {
        return plotAreaRightX;
    }

    public void setPlotAreaRightX(double plotAreaRightX) {
        this.plotAreaRightX = plotAreaRightX;
    }

    public double getPlotAreaTopY() {
        return plotAreaTopY;
    }

    public void setPlotAreaTopY(double plotAreaTopY) {
        this.plotAreaTopY = plotAreaTopY;
    }

    public double getPlotAreaBottomY() {
        return plotAreaBottomY;
    }

    public void setPlotAreaBottomY(double plotAreaBottomY) {
        this.plotAreaBottomY = plotAreaBottomY;
    }

    public double getPlotAreaWidth() {
        return plotAreaWidth;
    }

    public void setPlotAreaWidth(double plotAreaWidth) {
        this.plotAreaWidth = plotAreaWidth;
    }

    public double getPlotAreaHeight() {
        return plotAreaHeight;
    }

    public void setPlotAreaHeight(double plotAreaHeight) {
        this.plotAreaHeight = plotAreaHeight;
    }

    public Paint getPlotAreaBackground() {
        return plotAreaBackground;
    }

    public Stroke getPlotStoke() {
        return plotStoke;
    }

    public Paint getPlotLinePaint() {
        return plotLinePaint;
    }

    public Stroke getPlotLineStroke() {
        return plotLineStroke;
    }

    public PlotIndexColor getPlotIndexColor() {
        return plotIndexColor;
    }

    public double getPlotAreaColumnWidth() {
        return plotAreaColumnWidth;
    }

    public void setPlotAreaColumnWidth(double plotAreaColumnWidth) {
        this.plotAreaColumnWidth = plotAreaColumnWidth;
    }

    public double getPlotAreaRowWidth() {
        return plotAreaRowWidth;
    }

    public void setPlotAreaRowWidth(double plotAreaRowWidth) {
        this.plotAreaRowWidth = plotAreaRowWidth;
    }

    public double getPlotAreaRowMarginX() {
        return plotAreaRowMarginX;
    }

    public void setPlotAreaRowMarginX(double plotAreaRowMarginX) {
        this.plotAreaRowMarginX = plotAreaRowMarginX;
    }

    public int getCurrentRow() {
        return currentRow;
    }

    /**
     * Does not clear the pending move, so after a plot the next plot still advances once from the
     * position set here.
     */
    public void setCurrentRow(int currentRow) {
        this.currentRow = currentRow;
    }

    public int getCurrentColumn() {
        return currentColumn;
    }

    public void setCurrentColumn(int currentColumn) {
        this.currentColumn = currentColumn;
    }

    /**
     * Returns the stored list itself, as set by splitArea or setColumnPaints.
     */
    public List<Paint> getColumnPaints() {
        return columnPaints;
    }

    public Font getPlotFont() {
        return plotFont;
    }

    public PlotTargetMoving getTargetMoving() {
        return targetMoving;
    }
}

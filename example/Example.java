/*
 * Reads a CSV table into a PlotterData whose first row holds the column labels and whose later
 * rows each hold a row label and Double values. It draws that table twice into 800x600 images,
 * once as bars and once as lines, and writes them beside the chart path. With a third path, it
 * walks the data elements of a MAT file and prints every variable it holds, looking inside
 * miCompressed elements. With --print, the bar chart is also sent to PlotterPrint. drawBars and
 * drawLines rely on max and valueLabels, which treat row 0 as the header and each cell after
 * column 0 as a Double.
 */
import csl.dataproc.csv.CsvReader;
import csl.dataproc.matlab.MatFileReader;
import csl.dataproc.matlab.MatMatrix;
import csl.dataproc.matlab.MatMatrixCell;
import csl.dataproc.matlab.MatMatrixNumeric;
import csl.dataproc.matlab.MatMatrixObject;
import csl.dataproc.matlab.MatMatrixStructure;
import csl.dataproc.plot.Plotter;
import csl.dataproc.plot.PlotterData;
import csl.dataproc.plot.PlotterDataBuilder;
import csl.dataproc.plot.PlotterPoints;
import csl.dataproc.plot.PlotterPrint;
import csl.dataproc.tgls.util.ByteBufferArray;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** An example caller of the library: a CSV table drawn as charts, and the variables of a MAT file.
 *  Run against the built classes: java -cp target/classes example/Example.java example/sales.csv chart.png example/sample.mat */
public class Example {
    public static void main(String[] args) throws Exception {
        List<String> files = new ArrayList<>(Arrays.asList(args));
        // remove drops the first "--print" wherever it appears and reports whether it was there,
        // so the remaining paths keep their order.
        boolean print = files.remove("--print");
        if (files.size() < 2) {
            System.err.println("usage: java -cp target/classes example/Example.java <table.csv> <chart.png> [<file.mat>] [--print]");
            System.exit(2);
        }

        PlotterData table;
        try (CsvReader reader = new CsvReader(Paths.get(files.get(0)))) {
            table = PlotterDataBuilder.create()
                    .selectLine().line(0).bindColumnIndexRangeToLast("value", 1).endLine()
                    .selectLine().takeValueWithColumnLabel("value", (String s) -> Double.parseDouble(s)).takeRowLabel(0).endLine()
                    .run(reader);
        }
        System.out.println(table);

        // Only a trailing ".png" is stripped, so "chart.png" gives chart-bar.png and
        // chart-line.png, while "chart" keeps the whole name as the base.
        String base = files.get(1).replaceFirst("\\.png$", "");
        Plotter bars = Plotter.factory().createImage(800, 600);
        drawBars(bars, table);
        ImageIO.write(bars.endImage(), "png", new File(base + "-bar.png"));
        // The cast is needed because drawLines takes a PlotterPoints.
        PlotterPoints points = (PlotterPoints) PlotterPoints.factory().createImage(800, 600);
        drawLines(points, table);
        ImageIO.write(points.endImage(), "png", new File(base + "-line.png"));
        System.out.println("wrote " + base + "-bar.png and " + base + "-line.png");

        if (files.size() > 2) {
            try (MatFileReader reader = new MatFileReader(new ByteBufferArray(Paths.get(files.get(2))))) {
                // The header is read before the first readNext, as in the tests, which return null
                // once the elements run out.
                reader.readHeader();
                for (MatFileReader.DataElement e; (e = reader.readNext()) != null; ) {
                    // One compressed element may hold several elements, and uncompressEach hands
                    // each of them to the printer in turn.
                    if (e.type == MatFileReader.DataType.miCompressed) {
                        e.uncompressEach(c -> printVariable(c.toMatrix()));
                    } else {
                        printVariable(e.toMatrix());
                    }
                }
            }
        }

        if (print) {
            // The printable draws the same bars again onto the printer's Graphics2D, at the same
            // 800x600 size as the image.
            new PlotterPrint().print(new PlotterPrint.PlotterPrintable() {
                @Override
                public void print(Graphics2D g) {
                    drawBars(Plotter.factory().create(g, getWidth(), getHeight()), table);
                }

                @Override
                public double getWidth() {
                    return 800;
                }

                @Override
                public double getHeight() {
                    return 600;
                }
            });
        }
    }

    static List<String> valueLabels(PlotterData table) {
        // Skipping the header's first cell leaves only the value labels, so [item, x, y] gives
        // ["x", "y"].
        return table.get(0).stream().skip(1).map(String::valueOf).collect(Collectors.toList());
    }

    static double max(PlotterData table) {
        // Skipping the header row and column 0 leaves only values, so rows [a, 1.0, 2.0] and [b,
        // 3.0, 4.0] give 4.0. When there are no data rows, it gives 1. A cell that is not a Double
        // throws ClassCastException.
        return table.stream().skip(1).flatMap(row -> row.stream().skip(1))
                .mapToDouble(v -> (Double) v).max().orElse(1);
    }

    /** one row slot a table row, one bar a value column */
    static void drawBars(Plotter plotter, PlotterData table) {
        double max = max(table);
        List<String> labels = valueLabels(table);
        // The area gets one slot per data row and one bar per value label.
        plotter.splitArea(table.size() - 1, labels.size());
        plotter.plotColumnLabels(labels);
        for (List<Object> row : table.subList(1, table.size())) {
            for (int c = 1; c < row.size(); ++c) {
                double value = (Double) row.get(c);
                // Only a row's first bar carries the row label. Each height is scaled so the
                // largest value reaches 1: with a max of 4.0, the value 3.0 plots at 0.75 with the
                // text "3".
                plotter.plot(c == 1 ? String.valueOf(row.get(0)) : "", String.format("%.0f", value), value / max);
            }
        }
        // The reference line sits at half height and carries half the max, rounded by %.0f, so a
        // max of 4 is labelled "2".
        plotter.plotLineHorizontal(String.format("%.0f", max / 2), 0.5);
        plotter.plotFrame();
        plotter.plotTitleLabel("bars: " + labels);
    }

    /** one line a value column, going through the table rows */
    static void drawLines(PlotterPoints plotter, PlotterData table) {
        double max = max(table);
        List<String> labels = valueLabels(table);
        plotter.splitArea(table.size() - 1, labels.size());
        plotter.plotColumnLabels(labels);
        // Columns form the outer loop, so each value column's points go through the rows in order
        // before the next column starts. This assumes every row has one value per label.
        for (int c = 1; c <= labels.size(); ++c) {
            for (List<Object> row : table.subList(1, table.size())) {
                plotter.plot(c == 1 ? String.valueOf(row.get(0)) : "", "", (Double) row.get(c) / max);
                plotter.plotLine();
            }
        }
        plotter.plotFrame();
        plotter.plotTitleLabel("lines: " + labels);
    }

    static void printVariable(MatMatrix m) {
        // Only an object adds its class name after the type.
        String className = m instanceof MatMatrixObject ? " " + ((MatMatrixObject) m).className : "";
        System.out.println(m.name + ": " + m.type + className + " " + Arrays.toString(m.dimensions) + " " + values(m));
    }

    /**
     * Builds the value text recursively. A structure gives one {field=values} group per element, a
     * cell gives its cells inside braces, and any other type that is not numeric gives an empty
     * string. For example, a two-element structure gives "{k=[1.0]}, {k=[2.0]}".
     */
    static String values(MatMatrix m) {
        if (m instanceof MatMatrixStructure) {
            MatMatrixStructure s = (MatMatrixStructure) m;
            List<String> elements = new ArrayList<>();
            for (Map<String, MatMatrix> fields : s.toMaps()) {
                elements.add(s.fieldNames.stream().map(f -> f + "=" + values(fields.get(f))).collect(Collectors.joining(", ", "{", "}")));
            }
            return String.join(", ", elements);
        } else if (m instanceof MatMatrixCell) {
            return ((MatMatrixCell) m).cells.stream().map(Example::values).collect(Collectors.joining(", ", "{", "}"));
        } else if (m instanceof MatMatrixNumeric) {
            MatMatrixNumeric n = (MatMatrixNumeric) m;
            // Character matrices print as one string per row, such as [hello, world].
            if (n.type.isCharacter()) {
                return n.toStringData().toString();
            }
            // The imaginary array is null unless the matrix is complex, so a complex z prints
            // "[1.0, 3.0] + i[2.0, -4.0]".
            double[] imaginary = n.toImaginaryPartDoubleArray();
            return Arrays.toString(n.toRealPartDoubleArray()) + (imaginary == null ? "" : " + i" + Arrays.toString(imaginary));
        } else {
            return "";
        }
    }
}

package csl.dataproc.plot;

import csl.dataproc.csv.CsvReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PlotterDataBuilderCsvTest {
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
            assertEquals(List.of(List.of("item", "x", "y"), List.of("a", 1.0, 2.0), List.of("b", 3.0, 4.0)), data);
        }
    }
}

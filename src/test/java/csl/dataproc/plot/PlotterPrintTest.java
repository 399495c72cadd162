/*
 * Prints a fixed 800x600 bar plot through PlotterPrint with StandInPrinter, which writes each page
 * as a PNG into this test's temp folder. Printing opens modal Swing dialogs, so a background
 * thread started before each test polls the open windows, records each dialog's title, and either
 * presses its default button or closes it. The thread is stopped and joined after each test.
 */
package csl.dataproc.plot;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** prints through the stand-in printer of stubs/; needs a display */
class PlotterPrintTest {
    @TempDir
    Path dir;

    /**
     * Written by the pressing thread and read by the test thread, hence a thread-safe list and
     * volatile flags.
     */
    List<String> dialogTitles = new CopyOnWriteArrayList<>();
    volatile boolean cancel;
    volatile boolean running = true;
    Thread presser;

    /** a 800x600 bar chart with one bar of half the plot area's height */
    static final PlotterPrint.PlotterPrintable BAR = new PlotterPrint.PlotterPrintable() {
        @Override
        public void print(Graphics2D g) {
            Plotter plotter = Plotter.factory().create(g, getWidth(), getHeight());
            plotter.splitArea(1, 1);
            plotter.plot("", "", 0.5);
        }

        @Override
        public double getWidth() {
            return 800;
        }

        @Override
        public double getHeight() {
            return 600;
        }
    };

    @BeforeEach
    void pressDialogs() {
        // StandInPrinter reads this property when a job prints, so each test's pages land in its
        // own empty temp folder.
        System.setProperty("standin.printer.dir", dir.toString());
        presser = new Thread(() -> {
            Set<Window> seen = new HashSet<>();
            while (running) {
                for (Window window : Window.getWindows()) {
                    // A dialog stays showing across several 50 ms polls; the seen set makes each
                    // one be recorded and pressed only once.
                    if (window instanceof JDialog && window.isShowing() && seen.add(window)) {
                        JDialog dialog = (JDialog) window;
                        dialogTitles.add(dialog.getTitle());
                        // Swing components are operated on the event dispatch thread; a
                        // WINDOW_CLOSING event closes the dialog as a cancel would.
                        SwingUtilities.invokeLater(() -> {
                            if (cancel) {
                                dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
                            } else {
                                dialog.getRootPane().getDefaultButton().doClick();
                            }
                        });
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        });
        // As a daemon, a pressing thread that never ends cannot keep the JVM from exiting.
        presser.setDaemon(true);
        presser.start();
    }

    @AfterEach
    void stopPressing() throws Exception {
        // Joining here keeps this presser from overlapping the next test's presser and its title
        // list.
        running = false;
        presser.join();
    }

    @Test
    void printsOnePageWithThePlotScaledIntoTheImageableArea() throws Exception {
        new PlotterPrint().print(BAR);
        assertEquals(List.of("Page Setup", "Print"), dialogTitles);
        File[] pages = dir.toFile().listFiles();
        assertEquals(1, pages.length);
        assertTrue(pages[0].getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d+-plot-1\\.png"), pages[0].getName());

        // a Letter page with 1 inch margins: the plot is scaled by min(468 / 800, 648 / 600) = 0.585 at (72, 72);
        // the bar spans x 169.6 to 630.4 and y 315 to 540 of the plot
        BufferedImage page = ImageIO.read(pages[0]);
        int color = Plotter.indexColor(0, 1).getRGB();
        // For plot point x 400, y 430 the pixel is (72 + 234, 72 + 251) = (306, 323), inside the
        // bar. y 305 lies above the bar's top at 315 and x 160 left of its edge at 169.6, so both
        // stay white (-1 in ARGB).
        assertEquals(color, page.getRGB(72 + (int) (400 * 0.585), 72 + (int) (430 * 0.585)));
        assertEquals(color, page.getRGB(72 + (int) (175 * 0.585), 72 + (int) (320 * 0.585)));
        assertEquals(-1, page.getRGB(72 + (int) (400 * 0.585), 72 + (int) (305 * 0.585)));
        assertEquals(-1, page.getRGB(72 + (int) (160 * 0.585), 72 + (int) (430 * 0.585)));
    }

    @Test
    void cancelledPrintDialogPrintsNothing() {
        cancel = true;
        PlotterPrint print = new PlotterPrint();
        // Without the page dialog only "Print" opens, and closing it must leave the folder empty.
        print.setShowPageDialog(false);
        print.print(BAR);
        assertEquals(List.of("Print"), dialogTitles);
        assertEquals(0, dir.toFile().listFiles().length);
    }
}

/*
 * Prints one plot on a single page through java.awt.print. An optional page-setup dialog comes
 * first, then a print dialog that must be confirmed before anything prints. The plot is scaled
 * evenly to fit the imageable area, and any failure is rethrown unchecked.
 */
package csl.dataproc.plot;

import java.awt.Graphics2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * plot printer
 */
public class PlotterPrint {
    /**
     * Shared by all instances; it numbers job names so that jobs started in the same second still
     * differ.
     */
    protected static AtomicLong count = new AtomicLong();
    protected boolean showPageDialog;

    public PlotterPrint() {
        showPageDialog = true;
    }

    public void setShowPageDialog(boolean showPageDialog) {
        this.showPageDialog = showPageDialog;
    }

    public boolean isShowPageDialog() {
        return showPageDialog;
    }

    public void print(PlotterPrintable plot) {
        try {
            PrinterJob job = PrinterJob.getPrinterJob();
            Book book = new Book();
            PageFormat format = new PageFormat();
            if (isShowPageDialog()) {
                // The format returned by the dialog replaces the default and is used for the page.
                format = job.pageDialog(format);
            }
            book.append((graphics, pageFormat, pageIndex) -> {
                // The book has only page 0; for any other index the printer is told there is no
                // page.
                if (pageIndex == 0) {
                    Graphics2D g2 = (Graphics2D) graphics;
                    double w = plot.getWidth();
                    double h = plot.getHeight();

                    runWithTransform(g2, w, h, pageFormat, () -> plot.print(g2));
                    return Printable.PAGE_EXISTS;
                } else {
                    return Printable.NO_SUCH_PAGE;
                }

            }, format);
            job.setPageable(book);
            job.setJobName(
                    String.format("%s-%d-plot",
                            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss")),
                            count.incrementAndGet()));
            // Printing happens only when the user confirms the dialog.
            if (job.printDialog()) {
                job.print();
            }
        } catch (Exception ex) {
            // Checked printer exceptions are wrapped so that callers need no throws clause.
            throw new RuntimeException(ex);
        }
    }

    public interface PlotterPrintable {
        void print(Graphics2D g);
        double getWidth();
        double getHeight();
    }

    /**
     * The smaller ratio is used so that both sides fit with the aspect ratio kept: an imageable
     * area of 468x648 and a plot of 800x600 give 0.585 and 1.08, so the scale is 0.585. Scale and
     * translation are then undone in reverse order to restore g.
     */
    public void runWithTransform(Graphics2D g, double w, double h, PageFormat format, Runnable process) {
        double ix = format.getImageableX();
        double iy = format.getImageableY();
        double iw = format.getImageableWidth();
        double ih = format.getImageableHeight();

        double pw = iw / w;
        double ph = ih / h;
        double p = pw < ph ? pw : ph;
        g.translate(ix, iy);
        g.scale(p, p);
        process.run();
        g.scale(1.0 / p, 1.0 / p);
        g.translate(-ix, -iy);
    }
}

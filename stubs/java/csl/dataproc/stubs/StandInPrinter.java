/*
 * A stand-in for a printer, for the tests and for trying printing on a machine without one: not part
 * of the library. Registered as a PrintServiceLookup, it gives one print service (also the default)
 * that draws each page of a job on a white image of the page's size and writes it as a PNG,
 * named after the job's name and the page number, into the folder that the system property
 * "standin.printer.dir" names (default: java.io.tmpdir).
 */
package csl.dataproc.stubs;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/** the stand-in printer's lookup */
public class StandInPrinter extends PrintServiceLookup {
    public static final String DIRECTORY_PROPERTY = "standin.printer.dir";

    protected static final Service service = new Service();

    /**
     * The attributes argument is ignored here, while a real lookup returns only services that
     * support the requested attributes.
     */
    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return flavor == null || service.isDocFlavorSupported(flavor) ? getPrintServices() : new PrintService[0];
    }

    @Override
    public PrintService[] getPrintServices() {
        return new PrintService[] {service};
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        return service;
    }

    /** the stand-in print service */
    public static class Service implements PrintService {
        protected static final DocFlavor[] flavors = {DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE};

        @Override
        public String getName() {
            return "Stand-in printer";
        }

        @Override
        public DocPrintJob createPrintJob() {
            return new Job(this);
        }

        @Override
        public DocFlavor[] getSupportedDocFlavors() {
            return flavors.clone();
        }

        @Override
        public boolean isDocFlavorSupported(DocFlavor flavor) {
            return Arrays.asList(flavors).contains(flavor);
        }

        @Override
        public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
        }

        @Override
        public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
        }

        @Override
        public PrintServiceAttributeSet getAttributes() {
            // An empty set, whereas a real print service reports attributes such as its printer
            // name.
            return new HashPrintServiceAttributeSet();
        }

        @Override
        public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
            return null;
        }

        @Override
        public Class<?>[] getSupportedAttributeCategories() {
            return new Class<?>[0];
        }

        @Override
        public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
            return false;
        }

        @Override
        public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
            return null;
        }

        @Override
        public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
            return null;
        }

        @Override
        public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes) {
            return false;
        }

        @Override
        public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
            return null;
        }

        @Override
        public ServiceUIFactory getServiceUIFactory() {
            return null;
        }
    }

    /** a job of the stand-in print service: writes each page as a PNG file */
    public static class Job implements DocPrintJob {
        protected PrintService service;

        public Job(PrintService service) {
            this.service = service;
        }

        @Override
        public PrintService getPrintService() {
            return service;
        }

        @Override
        public PrintJobAttributeSet getAttributes() {
            return new HashPrintJobAttributeSet();
        }

        /**
         * Job listeners are dropped, so no PrintJobEvent such as job completion is ever sent,
         * unlike a real print job.
         */
        @Override
        public void addPrintJobListener(PrintJobListener listener) {
        }

        @Override
        public void removePrintJobListener(PrintJobListener listener) {
        }

        @Override
        public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
        }

        @Override
        public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
        }

        @Override
        public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
            try {
                Pageable pageable = (Pageable) doc.getPrintData();
                JobName jobName = (JobName) attributes.get(JobName.class);
                Path dir = Paths.get(System.getProperty(DIRECTORY_PROPERTY, System.getProperty("java.io.tmpdir")));
                for (int i = 0; i < pageable.getNumberOfPages(); ++i) {
                    PageFormat format = pageable.getPageFormat(i);
                    BufferedImage image = new BufferedImage((int) Math.ceil(format.getWidth()), (int) Math.ceil(format.getHeight()),
                            BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = image.createGraphics();
                    g.setPaint(Color.white);
                    g.fillRect(0, 0, image.getWidth(), image.getHeight());
                    g.setPaint(Color.black);
                    int result = pageable.getPrintable(i).print(g, format, i);
                    g.dispose();
                    if (result == Printable.NO_SUCH_PAGE) {
                        break;
                    }
                    String name = (jobName == null ? "job" : jobName.getValue()) + "-" + (i + 1) + ".png";
                    ImageIO.write(image, "png", dir.resolve(name).toFile());
                }
            } catch (Exception ex) {
                throw new PrintException(ex);
            }
        }
    }
}

/*
 * Exports a Swing table and a chart panel to one PDF file using the iText library. printPDF sizes
 * a landscape page to the table, works out how many pages the rows need and installs the header
 * and footer through addHeaderFooter before opening the document. It then draws the table page by
 * page through a PDF-backed Graphics2D and finishes with a page holding a rendered image of the
 * chart. The page count given to the footer includes the chart page, so the footer reads Page N of
 * the full total.
 */
package ep;

import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class PDFUtils {

    /**
     * The table and chart must already be laid out, since their current sizes drive the page
     * width, the page count and the chart image size.
     */
    public static void printPDF(File file, JTable table, ChartPanel chart) throws Exception {
        Document document = null;
        try {
            Rectangle pageSize = PageSize.A4.rotate();
            int pageHeaderHeight = 20;
            int pageFooterHeight = 20;
            Insets pageMargins = new Insets(36, 36, 36, 36);
            // The right edge of the page is the table width plus both margins, at least 600
            Dimension tableSize = table.getSize();
            // For example, a 900-pixel-wide table gives a right edge of 972, while a 400-pixel one
            // gives 472 and is raised to 600.
            pageSize.setRight(tableSize.width + pageMargins.left + pageMargins.right);
            if (pageSize.getRight() < 600.0F) {
                pageSize.setRight(600.0F);
            }
            // Create the Document object and a PdfWriter instance for it.
            document = new Document(pageSize,
                    pageMargins.left,
                    pageMargins.right,
                    pageMargins.top - pageHeaderHeight - 12,
                    pageMargins.bottom - pageFooterHeight);
            // The document margins shrink the top by the header height plus 12 and the bottom by
            // the footer height, while the drawing below still measures from the full 36-point
            // margins.
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
            document.addAuthor("Example Software");
            document.addTitle("Ice hole");
            document.addSubject("");
            document.addKeywords("");
            document.addCreator("");
            // Get table header size
            JTableHeader columnHeader = table.getTableHeader();
            Dimension columnHeaderSize = columnHeader.getSize();
            // Get size of the table canvas
            int pageWidth = (int) pageSize.getWidth() - pageMargins.left - pageMargins.right;
            int pageHeight = (int) pageSize.getHeight() - pageMargins.top - pageMargins.bottom;
            // Height left for rows once the column headers are placed
            int columnHeaderHeight = columnHeaderSize.height;
            int usableListHeight = pageHeight - columnHeaderHeight;
            // Make sure we don't have a fraction of a line (see following)
            int rowHeight = table.getRowHeight();
            // Example: a 20-point column header leaves 503 points; with 16-point rows the
            // remainder is 7, so 496 points show exactly 31 rows per page.
            int mod = usableListHeight % rowHeight;
            // adjust tableHeight to show only whole lines
            int effectiveListHeight = usableListHeight - mod;
            // Pages are counted with integer division, and one more is added only when the rows'
            // total height leaves a remainder.
            int numPages = (table.getRowCount() * rowHeight) / effectiveListHeight;
            // With 100 rows of 16 points the rows need 1600 points; 1600 / 496 is 3 with 112 left
            // over, which gives 4 table pages, and 5 with the chart page.
            if ((table.getRowCount() * rowHeight) % effectiveListHeight != 0) {
                numPages++;
            }
            // One more page for the chart
            numPages++;
            // Header and footer are set before open so that they apply from the first page; the
            // logo is loaded from the classpath.
            addHeaderFooter(document, PDFUtils.class.getResource("/images/app_logo.jpg").toString(), numPages);
            // Open the Document for writing
            document.open();
            PdfContentByte cb = writer.getDirectContent();
            int vOffset = 0;
            // Loops over the table pages only; the last page counted in numPages is the chart
            // page, which is handled after the loop.
            for (int i = 0; i < numPages - 1; i++) {
                if (i > 0) {
                    document.newPage();
                }
                // Save current canvas and clip page dimensions
                cb.saveState();
                // Create graphics context...
                Graphics2D g2;
                // Width and height of the page
                g2 = cb.createGraphics(pageSize.getWidth(), pageSize.getHeight());
                // Clipping for header
                Shape oldClip = g2.getClip();
                // The origin of this Graphics2D is the page's top-left corner, so this moves it to
                // the top-left corner of the margins before the column header is printed into its
                // clipped strip.
                g2.translate(pageMargins.left, pageMargins.top);
                g2.clipRect(0, 0, pageWidth, columnHeaderHeight);
                columnHeader.print(g2);
                // Clip for list
                g2.setClip(oldClip);
                g2.clipRect(0, columnHeaderHeight, pageWidth, effectiveListHeight);
                // Shifting up by vOffset brings this page's rows under the clip window, and rows
                // above and below are clipped away; in the example vOffset is 496 on the second
                // page, so row index 31 lands at the top.
                g2.translate(0, -vOffset + columnHeaderHeight);
                table.print(g2);
                g2.setClip(oldClip);
                // Dispose graphics context and restore the original
                // writing context
                g2.dispose();
                // Pairs with the saveState above so that each page starts from the same content
                // state.
                cb.restoreState();
                // Next iteration
                vOffset += effectiveListHeight;
            }
            // now print chart
            document.newPage();
            cb.saveState();
            Graphics ig;
            Image img;
            int chartWidth = chart.getWidth();
            int chartHeight = chart.getHeight();
            int chartWidthOrg = chartWidth;
            int chartHeightOrg = chartHeight;
            
            // The chart is enlarged to at least the drawing area less 10 points, rendered, then
            // set back to its original size, with updateChartLayout called after each resize, so
            // the on-screen panel ends at its old size.
            chartWidth = Math.max(chartWidth, pageWidth - 10);
            chartHeight = Math.max(chartHeight, pageHeight - 10);
            chart.setSize(chartWidth, chartHeight);
            chart.updateChartLayout();
            // An ARGB image starts fully transparent, so any area the chart does not paint stays
            // transparent.
            BufferedImage image = new BufferedImage(chartWidth, chartHeight, BufferedImage.TYPE_INT_ARGB);
            ig = image.createGraphics();
            chart.print(ig);
            ig.dispose();
            ig = null;
            chart.setSize(chartWidthOrg, chartHeightOrg);
            chart.updateChartLayout();

            // After rendering, the sizes are capped at the drawing area less 10 for positioning; a
            // 400 by 300 chart on a 770 by 523 area renders at 760 by 513 and is placed at x 46, y
            // 36.
            chartWidth = Math.min(chartWidth, pageWidth - 10);
            chartHeight = Math.min(chartHeight, pageHeight - 10);
            cb.restoreState();
            // Place the chart image centered on the page and scaled to fit
            img = Image.getInstance(writer, image, 1.0F);
            img.setAbsolutePosition(pageMargins.left + 5 + (pageWidth - chartWidth) / 2, pageMargins.top - 5 + (pageHeight - chartHeight) / 2);
            // scaleToFit sizes the image to the drawing area while keeping its aspect ratio.
            img.scaleToFit(pageSize.getWidth() - pageMargins.left - pageMargins.right, pageSize.getHeight() - pageMargins.top - pageMargins.bottom);
            document.add(img);
        } finally {
            // Closing in finally ends the document even when drawing fails part way; if the
            // Document was never created, there is nothing to close.
            if (document != null) {
                document.close();
            }
            document = null;
        }
    }

    /**
     * Builds a borderless three-column header table and a centered footer. The header holds the
     * logo at half size, a center cell holding only a line break, and the title above the export
     * timestamp at the right. numPages is fixed text, so the caller must pass the final total,
     * including the chart page.
     */
    private static void addHeaderFooter(Document document, String filePath, int numPages) throws Exception {
        Font cellFont = FontFactory.getFont(FontFactory.HELVETICA, 26.0f, Font.NORMAL);
        Font noteFont = FontFactory.getFont(FontFactory.HELVETICA, 8.0f, Font.NORMAL);
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, 16.0f, Font.BOLD);
        SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy HH:mm:ss");

        Image logo = Image.getInstance(filePath);
        logo.scalePercent(50.0f);

        Paragraph centerParagraph = new Paragraph(new Chunk("", noteFont));
        centerParagraph.setFont(cellFont);
        centerParagraph.add(new Chunk("\n", noteFont));
        centerParagraph.setAlignment(Paragraph.ALIGN_CENTER);

        Paragraph paragraph = new Paragraph(new Chunk("Ice hole", titleFont));
        paragraph.setFont(noteFont);
        paragraph.add(new Chunk("\n" + format.format(new Date()), noteFont));
        paragraph.setAlignment(Paragraph.ALIGN_RIGHT);

        Table header = new Table(3);
        header.setBorderWidth(0);
        header.setWidth(100);
        header.setPadding(0);
        header.setSpacing(0);

        // Each cell turns off all four border sides so that the header shows no grid lines.
        Cell cell = new Cell(logo);
        cell.setBorderWidth(0);
        cell.disableBorderSide(Rectangle.LEFT);
        cell.disableBorderSide(Rectangle.TOP);
        cell.disableBorderSide(Rectangle.RIGHT);
        cell.disableBorderSide(Rectangle.BOTTOM);
        header.addCell(cell);

        cell = new Cell(centerParagraph);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.disableBorderSide(Rectangle.LEFT);
        cell.disableBorderSide(Rectangle.TOP);
        cell.disableBorderSide(Rectangle.RIGHT);
        cell.disableBorderSide(Rectangle.BOTTOM);
        header.addCell(cell);

        cell = new Cell(paragraph);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.disableBorderSide(Rectangle.LEFT);
        cell.disableBorderSide(Rectangle.TOP);
        cell.disableBorderSide(Rectangle.RIGHT);
        cell.disableBorderSide(Rectangle.BOTTOM);
        header.addCell(cell);

        Phrase headerPhrase = new Phrase();
        headerPhrase.add(header);

        // Passing false leaves the header without a page number.
        HeaderFooter printHeader = new HeaderFooter(headerPhrase, false);
        printHeader.setAlignment(Rectangle.ALIGN_LEFT);
        printHeader.disableBorderSide(Rectangle.TOP);
        document.setHeader(printHeader);

        header.setLastHeaderRow(1);

        header.endHeaders();

        // The two-phrase form numbers the footer, placing the current page number between the two
        // phrases.
        HeaderFooter printFooter = new HeaderFooter(new Phrase("Page ", noteFont), new Phrase(" of " + numPages, noteFont));
        printFooter.setAlignment(Paragraph.ALIGN_CENTER);
        printFooter.disableBorderSide(Rectangle.BOTTOM);
        document.setFooter(printFooter);
    }
}

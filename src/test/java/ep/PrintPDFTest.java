/*
 * Checks the main window's PDF print and its chart, with rows added through the Add Row button.
 * print drives the save chooser to a given file and returns the message the window shows. pages
 * adds rows, prints them and counts the pages of the result.
 */
package ep;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;

import org.junit.Before;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

public class PrintPDFTest extends SwingDriver {

    private JTable table;

    @Before
    public void showWindow() throws Exception {
        // Shown so the chart and table have real sizes for the layout and row heights read below.
        edt(() -> manager.setVisible(true));
        table = find(manager.getContentPane(), JTable.class, null);
    }

    private void addRows(int count) throws Exception {
        edt(() -> {
            JButton addRow = find(manager.getContentPane(), JButton.class, "Add Row");
            for (int row = 0; row < count; row++) {
                addRow.doClick();
                table.setValueAt("Trainee " + row, row, 0);
                // Values are row + 1 except in row 1, which is left empty and gets no bar: 1,
                // blank, 3.
                table.setValueAt(row == 1 ? "" : String.valueOf(row + 1), row, 1);
            }
            manager.validate();
        });
    }

    private String print(File file) throws Exception {
        click(menuItem(manager, "Print PDF..."));
        JFileChooser chooser = find(waitForDialog("Save"), JFileChooser.class, null);
        edt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        return answer();
    }

    private int pages(int rows) throws Exception {
        addRows(rows);
        File file = new File("target/print-" + rows + ".pdf");
        assertEquals("PDF Saved Successfully", print(file));
        return new PdfReader(file.getPath()).getNumberOfPages();
    }

    @Test
    public void printWritesTheTableThenTheChart() throws Exception {
        addRows(3);
        File file = new File("target/print.pdf");
        assertEquals("PDF Saved Successfully", print(file));
        PdfReader reader = new PdfReader(file.getPath());
        assertEquals(2, reader.getNumberOfPages());
        String first = new PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(first, first.contains("Ice hole") && first.contains("Trainee 2") && first.contains("Page 1 of 2"));
    }

    @Test
    public void rowsThatSpillGetAnotherPage() throws Exception {
        // 40 rows overflow one table page, so two table pages plus the chart page make 3.
        assertEquals(3, pages(40));
    }

    @Test
    public void rowsThatExactlyFillAPageGetNoBlankPage() throws Exception {
        // The table area of a rotated A4 page, 595 high, within 36-point margins, under the header
        int usable = 595 - 72 - table.getTableHeader().getHeight();
        // For example, a 20-pixel header and 16-pixel rows give (595 - 72 - 20) / 16 = 31 rows,
        // the most one page holds, so only the chart page follows.
        assertEquals(2, pages(usable / table.getRowHeight()));
    }

    @Test
    public void aMissingFolderIsReported() throws Exception {
        addRows(3);
        // The folder does not exist, so writing fails and the error message replaces the success
        // one.
        assertTrue(print(new File("target/no-such-folder/print.pdf")).startsWith("Error in Printing PDF: "));
    }

    @Test
    public void chartDrawsOneBarForEachNumericValue() throws Exception {
        addRows(3);
        ChartPanel chart = find(manager.getContentPane(), ChartPanel.class, null);
        BufferedImage image = onEdt(() -> {
            BufferedImage shot = new BufferedImage(chart.getWidth(), chart.getHeight(), BufferedImage.TYPE_INT_RGB);
            chart.paint(shot.getGraphics());
            return shot;
        });
        int bars = 0;
        boolean inBar = false;
        // With no negative value, zero sits at height - 40, so a scan 5 pixels above it crosses
        // every bar taller than 5 pixels.
        int y = chart.getHeight() - 45;
        for (int x = 0; x < image.getWidth(); x++) {
            boolean blue = image.getRGB(x, y) == Color.BLUE.getRGB();
            // A blue run is counted where it begins, so each bar counts once however wide it is.
            if (blue && !inBar) {
                bars++;
            }
            inBar = blue;
        }
        assertEquals(2, bars);
    }
}

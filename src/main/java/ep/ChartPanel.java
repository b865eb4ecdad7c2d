/*
 * Lays out and paints a bar chart from a table model. The constructor subscribes to table changes
 * and to resizes, and each one calls updateChartLayout. That method rebuilds the bar and label
 * lists and the zero line from scratch, then requests a repaint. paintComponent only draws what
 * that method last stored.
 */
package ep;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * A bar chart of a table: one bar for each row whose second column is a number, labelled with
 * the first column and scaled to the panel.
 */
public class ChartPanel extends JPanel implements TableModelListener {

    private static final int MARGIN = 20;
    private TableModel model;
    /**
     * Kept in step with labels: index i of each list belongs to the same numeric row.
     */
    private List<Rectangle> bars = new ArrayList<Rectangle>();
    private List<String> labels = new ArrayList<String>();
    private int zeroY;

    public ChartPanel(TableModel model) {
        this.model = model;
        setBackground(Color.WHITE);
        model.addTableModelListener(this);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                updateChartLayout();
            }
        });
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        updateChartLayout();
    }

    /**
     * Works out the bars for the panel's current size, with the zero line between the largest and
     * the smallest value.
     */
    public void updateChartLayout() {
        List<Double> values = new ArrayList<Double>();
        labels = new ArrayList<String>();
        for (int row = 0; row < model.getRowCount(); row++) {
            try {
                // Empty text fails to parse like any other non-number, and so does a null cell,
                // which becomes "null". NaN and Infinity do parse, but the finite check drops
                // them.
                double value = Double.parseDouble(String.valueOf(model.getValueAt(row, 1)).trim());
                if (Double.isFinite(value)) {
                    values.add(value);
                    Object name = model.getValueAt(row, 0);
                    labels.add(name == null ? "" : name.toString());
                }
            } catch (NumberFormatException e) {
                // Not a number: the row gets no bar.
            }
        }
        // Starting at zero keeps zero inside the range, so all-positive bars rise from the bottom
        // and all-negative ones hang from the top.
        double max = 0;
        double min = 0;
        for (double value : values) {
            max = Math.max(max, value);
            min = Math.min(min, value);
        }
        double range = (max - min) == 0 ? 1 : max - min;
        int plotHeight = getHeight() - 3 * MARGIN;
        // For example, values 3 and -1 on a panel 380 high give plotHeight 320 and range 4, so
        // zeroY = 20 + 320 - 80 = 260. The bar for 3 is 240 high from y 20, and the bar for -1 is
        // 80 high from y 260.
        zeroY = MARGIN + plotHeight + (int) Math.round(plotHeight * min / range);
        int slot = values.isEmpty() ? 0 : (getWidth() - 2 * MARGIN) / values.size();
        bars = new ArrayList<Rectangle>();
        for (int i = 0; i < values.size(); i++) {
            double value = values.get(i);
            int height = (int) Math.round(plotHeight * Math.abs(value) / range);
            int y = value >= 0 ? zeroY - height : zeroY;
            // Bars take the middle three quarters of their slot: a 100-pixel slot gives an x
            // offset of 12 and a width of 75.
            bars.add(new Rectangle(MARGIN + i * slot + slot / 8, y, slot * 3 / 4, height));
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(Color.GRAY);
        g.drawLine(MARGIN, zeroY, getWidth() - MARGIN, zeroY);
        for (int i = 0; i < bars.size(); i++) {
            Rectangle bar = bars.get(i);
            g.setColor(Color.BLUE);
            g.fillRect(bar.x, bar.y, bar.width, bar.height);
            g.setColor(Color.BLACK);
            g.drawString(labels.get(i), bar.x, getHeight() - MARGIN);
        }
    }
}

/*
 * Builds the main window and wires its menu items and the Add Row button to actionPerformed, which
 * dispatches on the event source. The table model is shared with the chart, so every edit redraws
 * it. IRC settings feed startIRCClient at construction and again after setIRCConfiguration. Each
 * start is queued on one background thread, which drops any existing connection, connects when
 * enabled and reports failure on the Swing thread.
 */
package ep;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The main window: a table of names and values with its chart, the menus that reach the
 * settings dialogs and the PDF print, and the window's own IRC client.
 */
public class TrainingManager extends JFrame implements ActionListener {

    private JMenuItem miPrintPDF;
    private JMenuItem miExit;
    private JMenuItem miIRCConfig;
    private JMenuItem miSMTPConfig;
    private DefaultTableModel tmData;
    private JTable tbData;
    private JButton btAddRow;
    private ChartPanel chart;
    /**
     * One client serves the window's whole life: each restart disconnects and reconfigures it
     * rather than creating another.
     */
    private IRCClient ircClient = new IRCClient();
    // One thread, so each disconnect and connect of the client runs in turn, off the Swing thread.
    private ExecutorService ircExecutor = Executors.newSingleThreadExecutor();

    public TrainingManager() {
        super("Training Manager");
        initComponents();
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        try {
            // startIRCClient only queues the work, so the constructor returns without waiting for
            // the server.
            startIRCClient(Utils.loadConfiguration());
        } catch (IOException e) {
            JOptionPane.showMessageDialog(TrainingManager.this, "Error in Loading Configuration");
        }
    }

    private void initComponents() {
        JMenuBar menuBar = new JMenuBar();
        JMenu mnFile = new JMenu("File");
        miPrintPDF = new JMenuItem("Print PDF...");
        miPrintPDF.addActionListener(this);
        mnFile.add(miPrintPDF);
        miExit = new JMenuItem("Exit");
        miExit.addActionListener(this);
        mnFile.add(miExit);
        menuBar.add(mnFile);
        JMenu mnSettings = new JMenu("Settings");
        miIRCConfig = new JMenuItem("IRC Configuration...");
        miIRCConfig.addActionListener(this);
        mnSettings.add(miIRCConfig);
        miSMTPConfig = new JMenuItem("SMTP Configuration...");
        miSMTPConfig.addActionListener(this);
        mnSettings.add(miSMTPConfig);
        menuBar.add(mnSettings);
        setJMenuBar(menuBar);

        // Starts with no rows. The chart listens to this model, so rows added here or edited in
        // the table trigger a new layout.
        tmData = new DefaultTableModel(new Object[] {"Name", "Value"}, 0);
        tbData = new JTable(tmData);
        btAddRow = new JButton("Add Row");
        btAddRow.addActionListener(this);
        JPanel pnTable = new JPanel(new BorderLayout());
        pnTable.add(new JScrollPane(tbData), BorderLayout.CENTER);
        pnTable.add(btAddRow, BorderLayout.SOUTH);
        chart = new ChartPanel(tmData);
        JSplitPane spMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pnTable, chart);
        spMain.setDividerLocation(350);
        getContentPane().add(spMain, BorderLayout.CENTER);
        setSize(900, 600);
        setLocationRelativeTo(null);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        if (source == btAddRow) {
            // A new row has an empty value, which the chart skips until a number is typed in.
            tmData.addRow(new Object[] {"", ""});
        } else if (source == miPrintPDF) {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showSaveDialog(TrainingManager.this) == JFileChooser.APPROVE_OPTION) {
                try {
                    // Any exception from writing, such as a folder that does not exist, ends in
                    // the error message instead of the success one.
                    PDFUtils.printPDF(chooser.getSelectedFile(), tbData, chart);
                    JOptionPane.showMessageDialog(TrainingManager.this, "PDF Saved Successfully");
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(TrainingManager.this, "Error in Printing PDF: " + ex.getMessage());
                }
            }
        } else if (source == miExit) {
            dispose();
            System.exit(0);
        } else if (source == miIRCConfig) {
            try {
                // Settings are read fresh from the file each time, so the dialog shows what was
                // last saved.
                new IRCConfigDialog(TrainingManager.this).init(Utils.loadConfiguration());
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(TrainingManager.this, "Error in Loading Configuration");
            }
        } else if (source == miSMTPConfig) {
            new SMTPConfigDialog(TrainingManager.this, "").open();
        }
    }

    /**
     * Keeps the other stored settings and puts the given SMTP keys over them.
     */
    public void setSMTPConfiguration(Properties props) throws IOException {
        Properties config = Utils.loadConfiguration();
        // Keys in props replace stored ones of the same name; IRC_ keys and all other keys stay as
        // they were.
        config.putAll(props);
        Utils.saveConfiguration(config);
    }

    /**
     * Replaces every stored IRC_ key by the given ones, then reconnects the window's IRC client
     * with them.
     */
    public void setIRCConfiguration(Properties props) throws IOException {
        Properties config = Utils.loadConfiguration();
        // Stale IRC_ keys are dropped first, so a key the new props lack does not survive. Saving
        // only IRC_ENABLED=false leaves that as the one IRC_ key.
        for (String name : config.stringPropertyNames()) {
            if (name.startsWith("IRC_")) {
                config.remove(name);
            }
        }
        config.putAll(props);
        Utils.saveConfiguration(config);
        startIRCClient(config);
    }

    /**
     * Disconnects the client, then connects it again when the configuration has IRC enabled.
     */
    private void startIRCClient(final Properties config) {
        ircExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Disconnecting first, even when IRC is now off, means a new channel or a disabled
                // setting drops the old session.
                ircClient.disconnect();
                // A missing key counts as off, and any text other than true, in any case, is
                // false.
                if (!Boolean.valueOf(config.getProperty("IRC_ENABLED", "false"))) {
                    return;
                }
                try {
                    // Absent keys fall back to port 6667 and empty strings. A non-numeric port
                    // throws NumberFormatException, and the stored password is decrypted, with
                    // empty staying empty. Both failures land in the catch below.
                    IRCServerParameters params = new IRCServerParameters(config.getProperty("IRC_SERVER_NAME", ""),
                            Integer.parseInt(config.getProperty("IRC_SERVER_PORT", "6667")),
                            Utils.decrypt(config.getProperty("IRC_SERVER_PASSWORD", "")),
                            Boolean.valueOf(config.getProperty("IRC_SERVER_SECURED", "false")),
                            config.getProperty("IRC_USER_NICKNAME", ""),
                            config.getProperty("IRC_USER_REALNAME", ""),
                            config.getProperty("IRC_USER_IDENTITY", ""));
                    ircClient.setServerParameters(params);
                    ircClient.setInitialChannelName(config.getProperty("IRC_CHANNEL_NAME", ""));
                    // Blocks this background thread until the server answers or the client's
                    // timeout passes; the client records failures instead of throwing them.
                    ircClient.connect();
                    if (ircClient.getConnectError() != null) {
                        // Rethrown so that connection failures and setup failures reach the user
                        // through the one catch.
                        throw ircClient.getConnectError();
                    }
                } catch (final Exception ex) {
                    // Showing a dialog is a Swing call, so it is handed to the event thread rather
                    // than made from the executor.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(TrainingManager.this, "Failed to Connect: " + ex.getMessage());
                        }
                    });
                }
            }
        });
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The window, and with it the first IRC start, is created on the event thread.
                new TrainingManager().setVisible(true);
            }
        });
    }
}

/*
 * Presents a modal form for editing IRC connection settings, fills it from a Properties object and
 * hands edited settings back to the owning TrainingManager. The caller builds the dialog and then
 * calls init, which loads the stored values and shows the dialog. Because the dialog is modal,
 * init does not return until the dialog is hidden or disposed. Test builds IRCServerParameters
 * from the fields and makes a trial connection through a reused IRCClient. Save turns the fields
 * into a fresh Properties set for the manager. Both actions first run checkConfiguration, and the
 * Enabled checkbox decides through checkEnabled which fields can be edited.
 */
package ep;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class IRCConfigDialog extends JDialog implements ActionListener, ItemListener {

    /**
     * Owner of the dialog and receiver of saved settings through setIRCConfiguration.
     */
    private TrainingManager manager;
    private JPanel pnMain;
    private JPanel pnButton;
    private JCheckBox ckEnabled;
    private JTextField tfServerName;
    private JTextField tfServerPort;
    private JPasswordField pfPassword;
    private JCheckBox ckSecured;
    private JTextField tfNickName;
    private JTextField tfRealName;
    private JTextField tfIdentity;
    private JTextField tfChannelName;
    private JButton btTest;
    private JButton btSave;
    private JButton btClose;
    /**
     * Created on the first Test click and kept for later tests; each test sets its server
     * parameters and initial channel again before connecting.
     */
    private IRCClient ircClient;

    /**
     * The third super argument makes the dialog modal, and closing it from the window frame
     * disposes it just as Close does.
     */
    public IRCConfigDialog(TrainingManager manager) {
        super(manager, "IRC Configuration", true);
        this.manager = manager;
        initComponents();
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    /**
     * Lays out a two-column grid with one setting per row, where irow counts from 0 (Enabled) to 8
     * (Channel Name), and puts the Test, Save and Close buttons in a centered row below. Fields
     * start enabled even though the Enabled box starts unchecked; the pairing is only enforced
     * once checkEnabled runs.
     */
    private void initComponents() {
        pnMain = new JPanel();
        pnMain.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        GridBagLayout gbMain = new GridBagLayout();
        pnMain.setLayout(gbMain);
        int irow = 0;
        ckEnabled = new JCheckBox();
        ckEnabled.addItemListener(IRCConfigDialog.this);
        // Labels sit in column 0 anchored north-east and fields in column 1 anchored north-west,
        // so each pair meets at the column boundary; fill NONE keeps every component at its
        // preferred size.
        add(pnMain, new JLabel("Enabled : ", SwingConstants.RIGHT),
                0, irow, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHEAST);
        add(pnMain, ckEnabled,
                1, irow, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST);
        irow = irow + 1;
        tfServerName = new JTextField(10);
        add(pnMain, new JLabel("Server Name / IP : ", SwingConstants.RIGHT),
                0, irow, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHEAST);
        add(pnMain, tfServerName,
                1, irow, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST);
        irow = irow + 1;
        tfServerPort = new JTextField(4);
        tfServerPort.setDocument(new NumericDocument());
        // A new form gets 6667 as its port; init overwrites it with the stored port.
        tfServerPort.setText("6667");
        add(pnMain, new JLabel("Port : ", SwingConstants.RIGHT),
                0, irow, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHEAST);
        add(pnMain, tfServerPort,
                1, irow, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST);
        irow = irow + 1;
        pfPassword = new JPasswordField(10);
        add(pnMain, new JLabel("Password : ", SwingConstants.RIGHT),
                0, irow, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHEAST);
        add(pnMain, pfPassword,
                1, irow, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST);
        irow = irow + 1;
        ckSecured = new JCheckBox();
        add(pnMain, new JLabel("Secured : ", SwingConstants.RIGHT),
                0, irow, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHEAST);
        add(pnMain, ckSecured,
                1, irow, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST);
        irow = irow + 1;
        tfNickName = new JTextField(10);
        add(pnMain, new JLabel("Nick Name : ", SwingConstants.RIGHT),
                0, irow, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHEAST);
        add(pnMain, tfNickName,
                1, irow, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST);
        irow = irow + 1;
        tfRealName = new JTextField(10);
        add(pnMain, new JLabel("Real Name : ", SwingConstants.RIGHT),
                0, irow, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHEAST);
        add(pnMain, tfRealName,
                1, irow, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST);
        irow = irow + 1;
        tfIdentity = new JTextField(10);
        add(pnMain, new JLabel("Identity : ", SwingConstants.RIGHT),
                0, irow, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHEAST);
        add(pnMain, tfIdentity,
                1, irow, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST);
        irow = irow + 1;
        tfChannelName = new JTextField(10);
        add(pnMain, new JLabel("Channel Name : ", SwingConstants.RIGHT),
                0, irow, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHEAST);
        add(pnMain, tfChannelName,
                1, irow, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST);
        pnButton = new JPanel();
        pnButton.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        btTest = new JButton("Test");
        btTest.addActionListener(this);
        pnButton.add(btTest);
        btSave = new JButton("Save");
        btSave.addActionListener(this);
        pnButton.add(btSave);
        btClose = new JButton("Close");
        btClose.addActionListener(this);
        pnButton.add(btClose);
        getContentPane().add(pnMain, BorderLayout.CENTER);
        getContentPane().add(pnButton, BorderLayout.SOUTH);
        setSize(450, 350);
        setLocationRelativeTo(null);
    }

    /**
     * Fills a GridBagConstraints with a fixed 2-pixel inset on every side and applies it to the
     * component. The parent must already use a GridBagLayout, otherwise the cast throws
     * ClassCastException. Weights of 1 in both directions on every cell share spare space evenly
     * among rows and columns.
     */
    private void add(Container parent, Component comp, int gridx, int gridy, int gridwidth, int gridheight, int weightx, int weighty, int fill, int anchor) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.gridx = gridx;
        gbc.gridy = gridy;
        gbc.gridwidth = gridwidth;
        gbc.gridheight = gridheight;
        gbc.fill = fill;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.anchor = anchor;
        GridBagLayout gbl = (GridBagLayout) parent.getLayout();
        gbl.setConstraints(comp, gbc);
        parent.add(comp);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        if (source == btTest) {
            // Validation shows its own message and focuses the missing field, so a failed check
            // just stops here.
            if (!checkConfiguration()) {
                return;
            }
            String serverName = tfServerName.getText();
            String password = pfPassword.getText();
            boolean secured = ckSecured.isSelected();
            String nickName = tfNickName.getText();
            String realName = tfRealName.getText();
            String identity = tfIdentity.getText();
            String channelName = tfChannelName.getText();
            try {
                // Parsing happens inside the try, so a port such as 99999999999 that overflows int
                // throws NumberFormatException and is reported as a failed connection.
                int serverPort = Integer.parseInt(tfServerPort.getText());
                IRCServerParameters params = new IRCServerParameters(serverName, serverPort, password, secured, nickName, realName, identity);
                if (ircClient == null) {
                    ircClient = new IRCClient();
                }
                ircClient.setServerParameters(params);
                ircClient.setInitialChannelName(channelName);
                ircClient.connect();
                // A connect failure comes back through getConnectError rather than as a thrown
                // exception; rethrowing it sends it to the same failure message as other errors.
                if (ircClient.getConnectError() != null) {
                    throw ircClient.getConnectError();
                }
                // Only a successful connection reaches disconnect; a failed one goes straight to
                // the catch.
                ircClient.disconnect();
                JOptionPane.showMessageDialog(IRCConfigDialog.this, "Successfully connected");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(IRCConfigDialog.this, "Failed to Connect: " + ex.getMessage());
            }
        } else if (source == btSave) {
            try {
                if (!checkConfiguration()) {
                    return;
                }
                int option = JOptionPane.showConfirmDialog(IRCConfigDialog.this, "Existing client will be disconnected. \nDo you want to continue?", "Warning", JOptionPane.YES_NO_OPTION);
                // Only an explicit Yes goes on; No or closing the confirm box (CLOSED_OPTION)
                // aborts the save.
                if (option != JOptionPane.YES_OPTION) {
                    return;
                }
                // When Enabled is off, only IRC_ENABLED=false goes into the properties, and none
                // of the server or user keys are written.
                boolean enabled = ckEnabled.isSelected();
                Properties props = new Properties();
                if (enabled) {
                    String serverName = tfServerName.getText();
                    // Storing String.valueOf of the parsed int normalizes the text, so a port
                    // typed as 06667 is saved as 6667; an overflowing port throws and shows the
                    // generic save error.
                    int serverPort = Integer.parseInt(tfServerPort.getText());
                    String password = pfPassword.getText();
                    boolean secured = ckSecured.isSelected();
                    String nickName = tfNickName.getText();
                    String realName = tfRealName.getText();
                    String identity = tfIdentity.getText();
                    String channelName = tfChannelName.getText();
                    if (password == null) {
                        password = "";
                    }
                    props.setProperty("IRC_SERVER_NAME", serverName);
                    props.setProperty("IRC_SERVER_PORT", String.valueOf(serverPort));
                    // The password goes through Utils.encrypt here and through Utils.decrypt in
                    // init, so the two must stay matched.
                    props.setProperty("IRC_SERVER_PASSWORD", Utils.encrypt(password));
                    props.setProperty("IRC_SERVER_SECURED", String.valueOf(secured));
                    props.setProperty("IRC_USER_NICKNAME", nickName);
                    props.setProperty("IRC_USER_REALNAME", realName);
                    props.setProperty("IRC_USER_IDENTITY", identity);
                    props.setProperty("IRC_CHANNEL_NAME", channelName);
                }
                props.setProperty("IRC_ENABLED", String.valueOf(enabled));
                // The dialog is disposed only after the manager accepts the settings; if
                // setIRCConfiguration throws, the error message is shown and the dialog stays
                // open.
                manager.setIRCConfiguration(props);
                JOptionPane.showMessageDialog(IRCConfigDialog.this, "Configuration Saved Successfully");
                dispose();
            } catch (Exception e) {
                JOptionPane.showMessageDialog(IRCConfigDialog.this, "Error in Saving Configuration");
            }
        } else if (source == btClose) {
            setVisible(false);
            dispose();
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        Object source = e.getSource();
        if (source == ckEnabled) {
            checkEnabled();
        }
    }

    /**
     * Enables or disables every connection field and the Test button to match the Enabled box;
     * Save and Close stay usable either way.
     */
    private void checkEnabled() {
        boolean enabled = ckEnabled.isSelected();
        tfServerName.setEnabled(enabled);
        tfServerPort.setEnabled(enabled);
        pfPassword.setEnabled(enabled);
        ckSecured.setEnabled(enabled);
        tfNickName.setEnabled(enabled);
        tfRealName.setEnabled(enabled);
        tfIdentity.setEnabled(enabled);
        tfChannelName.setEnabled(enabled);
        btTest.setEnabled(enabled);
    }

    /**
     * Reads each setting with a default for a missing key, so an empty Properties gives a disabled
     * form with port 6667 and blank name, nickname, identity and channel fields. Every value is
     * read and parsed before any field changes, so a bad port or a failing decrypt leaves the form
     * as built and shows an error. The dialog is shown in every case, and because it is modal,
     * setVisible(true) blocks until it closes.
     */
    public void init(Properties configProps) {
        try {
            boolean enabled = Boolean.valueOf(configProps.getProperty("IRC_ENABLED", "false"));
            String serverName = configProps.getProperty("IRC_SERVER_NAME", "");
            int serverPort = Integer.parseInt(configProps.getProperty("IRC_SERVER_PORT", "6667"));
            String password = Utils.decrypt(configProps.getProperty("IRC_SERVER_PASSWORD", ""));
            boolean secured = Boolean.valueOf(configProps.getProperty("IRC_SERVER_SECURED", "false"));
            String nickName = configProps.getProperty("IRC_USER_NICKNAME", "");
            String realName = configProps.getProperty("IRC_USER_REALNAME", "");
            String identity = configProps.getProperty("IRC_USER_IDENTITY", "");
            String channelName = configProps.getProperty("IRC_CHANNEL_NAME", "");
            ckEnabled.setSelected(enabled);
            tfServerName.setText(serverName);
            tfServerPort.setText(String.valueOf(serverPort));
            pfPassword.setText(password);
            ckSecured.setSelected(secured);
            tfNickName.setText(nickName);
            tfRealName.setText(realName);
            tfIdentity.setText(identity);
            tfChannelName.setText(channelName);
            // Called directly because setSelected fires no item event when the state does not
            // change. For example, if the box is already unchecked and the stored value is false,
            // the fields would otherwise stay enabled.
            checkEnabled();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(IRCConfigDialog.this, "Error in Loading Configuration");
        }
        setVisible(true);
    }

    /**
     * Disabled settings need no values, so the check passes at once. Otherwise the required fields
     * are tested in form order, and only the first blank one is reported and focused; text made
     * only of spaces counts as blank. Password and Secured are not checked, and the port's range
     * is not tested.
     */
    private boolean checkConfiguration() {
        boolean enabled = ckEnabled.isSelected();
        if (!enabled) {
            return true;
        }
        String serverName = tfServerName.getText();
        String serverPort = tfServerPort.getText();
        String nickName = tfNickName.getText();
        String realName = tfRealName.getText();
        String identity = tfIdentity.getText();
        String channelName = tfChannelName.getText();
        if (serverName.trim().equals("")) {
            JOptionPane.showMessageDialog(IRCConfigDialog.this, "Please specify Server Name");
            tfServerName.requestFocus();
            return false;
        } else if (serverPort.trim().equals("")) {
            JOptionPane.showMessageDialog(IRCConfigDialog.this, "Please specify Server Port");
            tfServerPort.requestFocus();
            return false;
        } else if (nickName.trim().equals("")) {
            JOptionPane.showMessageDialog(IRCConfigDialog.this, "Please specify User Nick Name");
            tfNickName.requestFocus();
            return false;
        } else if (realName.trim().equals("")) {
            JOptionPane.showMessageDialog(IRCConfigDialog.this, "Please specify User Real Name");
            tfRealName.requestFocus();
            return false;
        } else if (identity.trim().equals("")) {
            JOptionPane.showMessageDialog(IRCConfigDialog.this, "Please specify User Identity");
            tfIdentity.requestFocus();
            return false;
        } else if (channelName.trim().equals("")) {
            JOptionPane.showMessageDialog(IRCConfigDialog.this, "Please specify Channel Name");
            tfChannelName.requestFocus();
            return false;
        }
        return true;
    }
}

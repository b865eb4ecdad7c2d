/*
 * A modal Swing dialog for editing, testing and saving one set of SMTP connection settings. open()
 * fills the fields from Utils.loadConfiguration() before showing the dialog. The Test button sends
 * the current field values to EmailSender.testSMTP and reports success or the exception message.
 * The Save button builds a Properties object whose keys all start with propNamePrefix, passes the
 * password through Utils.encrypt, and hands the result to the owning TrainingManager. Save and
 * load use the same six key suffixes, so a round trip works only when the prefix given is the same
 * both times.
 */
package ep;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * One actionPerformed handles all three buttons and tells them apart by comparing the event source
 * with each button field.
 */
public class SMTPConfigDialog extends JDialog implements ActionListener {

    private TrainingManager manager;
    /**
     * Prepended to every key the dialog reads or writes; for example, a prefix "A_" turns the host
     * key into "A_SMTP_HOST".
     */
    private String propNamePrefix;
    private JPanel pnMain;
    private JPanel pnButton;
    private JTextField tfHostName;
    private JTextField tfPort;
    private JTextField tfUserName;
    private JPasswordField pfPassword;
    private JCheckBox cbTLS_SSL;

    private JLabel lbTLS_SSL;
    private JLabel lbHostName;
    private JLabel lbPort;
    private JLabel lbUserName;
    private JLabel lbPassword;
    private JLabel lbAuthentication;
    private JButton btTest;
    private JButton btSave;
    private JCheckBox cbAuthentication;
    private JButton btClose;

    public SMTPConfigDialog(TrainingManager manager, String propNamePrefix) {
        // The dialog is modal, so the setVisible(true) call in open() blocks its caller until the
        // dialog is hidden or disposed.
        super(manager, "SMTP Configuration", true);

        this.manager = manager;
        this.propNamePrefix = propNamePrefix;

        initComponents();

        // Closing the window from its frame disposes it without saving, the same as the Close
        // button.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }

    /**
     * Lays out one row per setting: a right-aligned label spans grid columns 0–1 and its input
     * starts at column 2. One GridBagConstraints is reused for every component, which is possible
     * because setConstraints stores a copy. Each block resets every field of the constraints, so
     * no value carries over from the previous row.
     */
    private void initComponents() {

        pnMain = new JPanel();
        pnMain.setBorder(BorderFactory.createTitledBorder(""));
        GridBagLayout gbMain = new GridBagLayout();
        GridBagConstraints gbcMain = new GridBagConstraints();
        gbcMain.insets = new Insets(2, 2, 2, 2);
        pnMain.setLayout(gbMain);

        lbHostName = new JLabel("Host Name / IP Address : ", SwingConstants.RIGHT);
        gbcMain.gridx = 0;
        gbcMain.gridy = 0;
        gbcMain.gridwidth = 2;
        gbcMain.gridheight = 1;
        gbcMain.fill = GridBagConstraints.NONE;
        gbcMain.weightx = 1;
        // Labels carry weighty 1 and fields 0, so each row gets a vertical weight of 1 and extra
        // height is shared evenly between rows.
        gbcMain.weighty = 1;
        gbcMain.anchor = GridBagConstraints.NORTHEAST;
        gbMain.setConstraints(lbHostName, gbcMain);
        pnMain.add(lbHostName);

        tfHostName = new JTextField(10);
        gbcMain.gridx = 2;
        gbcMain.gridy = 0;
        gbcMain.gridwidth = 3;
        gbcMain.gridheight = 1;
        gbcMain.fill = GridBagConstraints.HORIZONTAL;
        gbcMain.weightx = 1;
        gbcMain.weighty = 0;
        gbcMain.anchor = GridBagConstraints.NORTHWEST;
        gbMain.setConstraints(tfHostName, gbcMain);
        pnMain.add(tfHostName);

        lbPort = new JLabel("Port : ", SwingConstants.RIGHT);
        gbcMain.gridx = 0;
        gbcMain.gridy = 1;
        gbcMain.gridwidth = 2;
        gbcMain.gridheight = 1;
        gbcMain.fill = GridBagConstraints.NONE;
        gbcMain.weightx = 1;
        gbcMain.weighty = 1;
        gbcMain.anchor = GridBagConstraints.NORTHEAST;
        gbMain.setConstraints(lbPort, gbcMain);
        pnMain.add(lbPort);

        tfPort = new JTextField(4);
        gbcMain.gridx = 2;
        gbcMain.gridy = 1;
        gbcMain.gridwidth = 3;
        gbcMain.gridheight = 1;
        gbcMain.fill = GridBagConstraints.HORIZONTAL;
        gbcMain.weightx = 1;
        gbcMain.weighty = 0;
        gbcMain.anchor = GridBagConstraints.NORTHWEST;
        gbMain.setConstraints(tfPort, gbcMain);
        pnMain.add(tfPort);

        lbAuthentication = new JLabel("Authentication Required : ", SwingConstants.RIGHT);
        gbcMain.gridx = 0;
        gbcMain.gridy = 2;
        gbcMain.gridwidth = 2;
        gbcMain.gridheight = 1;
        gbcMain.fill = GridBagConstraints.NONE;
        gbcMain.weightx = 1;
        gbcMain.weighty = 1;
        gbcMain.anchor = GridBagConstraints.NORTHEAST;
        gbMain.setConstraints(lbAuthentication, gbcMain);
        pnMain.add(lbAuthentication);

        cbAuthentication = new JCheckBox("");
        // This starting state is only seen until loadConfiguration() runs, because it sets the box
        // from the stored value or from the default "true".
        cbAuthentication.setSelected(true);
        gbcMain.gridx = 2;
        gbcMain.gridy = 2;
        // Unlike the text fields, the check box takes only column 2 and does not stretch.
        gbcMain.gridwidth = 1;
        gbcMain.gridheight = 1;
        gbcMain.fill = GridBagConstraints.NONE;
        gbcMain.weightx = 1;
        gbcMain.weighty = 0;
        gbcMain.anchor = GridBagConstraints.NORTHWEST;
        gbMain.setConstraints(cbAuthentication, gbcMain);
        pnMain.add(cbAuthentication);

        lbUserName = new JLabel("User Name : ", SwingConstants.RIGHT);
        gbcMain.gridx = 0;
        gbcMain.gridy = 3;
        gbcMain.gridwidth = 2;
        gbcMain.gridheight = 1;
        gbcMain.fill = GridBagConstraints.NONE;
        gbcMain.weightx = 1;
        gbcMain.weighty = 1;
        gbcMain.anchor = GridBagConstraints.NORTHEAST;
        gbMain.setConstraints(lbUserName, gbcMain);
        pnMain.add(lbUserName);

        tfUserName = new JTextField(10);
        gbcMain.gridx = 2;
        gbcMain.gridy = 3;
        gbcMain.gridwidth = 3;
        gbcMain.gridheight = 1;
        gbcMain.fill = GridBagConstraints.HORIZONTAL;
        gbcMain.weightx = 1;
        gbcMain.weighty = 0;
        gbcMain.anchor = GridBagConstraints.NORTHWEST;
        gbMain.setConstraints(tfUserName, gbcMain);
        pnMain.add(tfUserName);

        lbPassword = new JLabel("Password : ", SwingConstants.RIGHT);
        gbcMain.gridx = 0;
        gbcMain.gridy = 4;
        gbcMain.gridwidth = 2;
        gbcMain.gridheight = 1;
        gbcMain.fill = GridBagConstraints.NONE;
        gbcMain.weightx = 1;
        gbcMain.weighty = 1;
        gbcMain.anchor = GridBagConstraints.NORTHEAST;
        gbMain.setConstraints(lbPassword, gbcMain);
        pnMain.add(lbPassword);

        pfPassword = new JPasswordField(10);
        gbcMain.gridx = 2;
        gbcMain.gridy = 4;
        gbcMain.gridwidth = 3;
        gbcMain.gridheight = 1;
        gbcMain.fill = GridBagConstraints.HORIZONTAL;
        gbcMain.weightx = 1;
        gbcMain.weighty = 0;
        gbcMain.anchor = GridBagConstraints.NORTHWEST;
        gbMain.setConstraints(pfPassword, gbcMain);
        pnMain.add(pfPassword);

        lbTLS_SSL = new JLabel("Use TLS/SSL : ", SwingConstants.RIGHT);
        gbcMain.gridx = 0;
        gbcMain.gridy = 5;
        gbcMain.gridwidth = 2;
        gbcMain.gridheight = 1;
        gbcMain.fill = GridBagConstraints.NONE;
        gbcMain.weightx = 1;
        gbcMain.weighty = 1;
        gbcMain.anchor = GridBagConstraints.NORTHEAST;
        gbMain.setConstraints(lbTLS_SSL, gbcMain);
        pnMain.add(lbTLS_SSL);

        cbTLS_SSL = new JCheckBox("");
        // loadConfiguration() replaces this unchecked state with the stored SMTP_SSL value, or
        // with "true" when the key is absent, so after open() the box is checked unless a saved
        // "false" (or other non-"true" text) is found.
        cbTLS_SSL.setSelected(false);
        gbcMain.gridx = 2;
        gbcMain.gridy = 5;
        gbcMain.gridwidth = 1;
        gbcMain.gridheight = 1;
        gbcMain.fill = GridBagConstraints.HORIZONTAL;
        gbcMain.weightx = 1;
        gbcMain.weighty = 0;
        gbcMain.anchor = GridBagConstraints.NORTHWEST;
        gbMain.setConstraints(cbTLS_SSL, gbcMain);
        pnMain.add(cbTLS_SSL);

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

        add(pnMain, BorderLayout.CENTER);
        add(pnButton, BorderLayout.SOUTH);

        // The size is fixed instead of computed by pack(); a null argument centres the dialog on
        // the screen.
        setSize(450, 250);
        setLocationRelativeTo(null);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {

        Object source = evt.getSource();

        if (source == btTest) {
            String host = tfHostName.getText();
            String port = tfPort.getText();
            String user = tfUserName.getText();
            // The password is read as a plain String and passed straight to the test, unencrypted.
            String pass = pfPassword.getText();
            boolean useAuth = cbAuthentication.isSelected();
            boolean useSSL = cbTLS_SSL.isSelected();

            try {
                // Integer.parseInt throws on an empty or non-numeric port such as "" or "25a", and
                // the catch below reports that. A number outside the usual port range, such as
                // "70000", parses and is passed on unchanged.
                EmailSender.testSMTP(host, Integer.parseInt(port), user, pass, useAuth, useSSL);
                JOptionPane.showMessageDialog(this, "Successfully connected");
            } catch (Exception ex) {
                // Any failure, from parsing or from the connection test, shows the exception
                // message and leaves the dialog open with its values intact.
                JOptionPane.showMessageDialog(this, "Failed to Connect: " + ex.getMessage());
            }
        } else if (source == btSave) {
            // The dialog is disposed only when saving succeeds. After a failure it stays open so
            // the entries can be corrected.
            if (saveConfiguration()) {
                dispose();
            }
        } else if (source == btClose) {
            setVisible(false);
            dispose();
        }

    }

    /**
     * Loading has to come before setVisible(true). Because the dialog is modal, any code placed
     * after that call would run only once the dialog had closed.
     */
    public void open() {
        loadConfiguration();
        setVisible(true);
    }

    /**
     * Returns true once the manager has accepted the properties. An exception from Utils.encrypt
     * or from setSMTPConfiguration shows a generic message and returns false. The port is stored
     * as typed text without checking it, so "abc" would be saved.
     */
    private boolean saveConfiguration() {
        try {
            String host = tfHostName.getText();
            String port = tfPort.getText();
            String user = tfUserName.getText();
            String pass = pfPassword.getText();
            boolean useAuth = cbAuthentication.isSelected();
            boolean useSSL = cbTLS_SSL.isSelected();
            // A fresh Properties object, so it holds only the six keys for this prefix.
            Properties props = new Properties();
            props.setProperty(propNamePrefix + "SMTP_HOST", host);
            props.setProperty(propNamePrefix + "SMTP_PORT", port);
            props.setProperty(propNamePrefix + "SMTP_USER", user);
            props.setProperty(propNamePrefix + "SMTP_PASS", Utils.encrypt(pass));
            // Booleans are written as "true" or "false", which Boolean.parseBoolean in
            // loadConfiguration reads back to the same value.
            props.setProperty(propNamePrefix + "SMTP_AUTH", String.valueOf(useAuth));
            props.setProperty(propNamePrefix + "SMTP_SSL", String.valueOf(useSSL));
            manager.setSMTPConfiguration(props);
            JOptionPane.showMessageDialog(this, "Configuration Saved Successfully");
            return true;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error in Saving Configuration");
            return false;
        }
    }

    private void loadConfiguration() {
        try {
            // Missing keys fall back to defaults: an empty host and user, port "25", and both
            // check boxes "true". Boolean.parseBoolean gives true only for "true" in any letter
            // case and false for any other text.
            Properties props = Utils.loadConfiguration();

            tfHostName.setText(props.getProperty(propNamePrefix + "SMTP_HOST", ""));
            tfPort.setText(props.getProperty(propNamePrefix + "SMTP_PORT", "25"));
            tfUserName.setText(props.getProperty(propNamePrefix + "SMTP_USER", ""));
            // The stored password is passed through Utils.decrypt, the counterpart of the
            // Utils.encrypt call in saveConfiguration.
            pfPassword.setText(Utils.decrypt(props.getProperty(propNamePrefix + "SMTP_PASS", "")));
            cbAuthentication.setSelected(Boolean.parseBoolean(props.getProperty(propNamePrefix + "SMTP_AUTH", "true")));
            cbTLS_SSL.setSelected(Boolean.parseBoolean(props.getProperty(propNamePrefix + "SMTP_SSL", "true")));

        } catch (Exception e) {
            // Fields are set one at a time, so a failure partway leaves the earlier fields updated
            // and the later ones unchanged. open() still shows the dialog afterwards.
            JOptionPane.showMessageDialog(this, "Error in Loading Configuration");
        }
    }
}

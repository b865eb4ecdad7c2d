/*
 * Runs an in-memory GreenMail SMTP server with one account on a free port and checks the SMTP
 * dialog's Test and Save buttons against it. The port is kept as text for typing into the dialog.
 */
package ep;

import static org.junit.Assert.*;

import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

public class SMTPConfigTest extends SwingDriver {

    private static GreenMail greenMail;
    private static String port;

    @BeforeClass
    public static void startMailServer() {
        // dynamicPort picks a free port, which is read back after start.
        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.withConfiguration(GreenMailConfiguration.aConfig().withUser("trainer", "secret"));
        greenMail.start();
        port = String.valueOf(greenMail.getSmtp().getPort());
    }

    @AfterClass
    public static void stopMailServer() {
        greenMail.stop();
    }

    private JDialog openDialog() throws Exception {
        click(menuItem(manager, "SMTP Configuration..."));
        return waitForDialog("SMTP Configuration");
    }

    private void fill(JDialog dialog, String host, String port, String user, String pass, boolean ssl) throws Exception {
        edt(() -> {
            field(dialog, "Host Name / IP Address : ", JTextField.class).setText(host);
            field(dialog, "Port : ", JTextField.class).setText(port);
            field(dialog, "User Name : ", JTextField.class).setText(user);
            field(dialog, "Password : ", JPasswordField.class).setText(pass);
            field(dialog, "Use TLS/SSL : ", JCheckBox.class).setSelected(ssl);
        });
    }

    private String test(JDialog dialog) throws Exception {
        click(find(dialog, javax.swing.JButton.class, "Test"));
        return answer();
    }

    @Test
    public void testConnectsWithTheRightLoginOnly() throws Exception {
        JDialog dialog = openDialog();
        // A fresh dialog is expected to default to port 25 with authentication and TLS/SSL on.
        assertEquals("25", field(dialog, "Port : ", JTextField.class).getText());
        assertTrue(field(dialog, "Authentication Required : ", JCheckBox.class).isSelected());
        assertTrue(field(dialog, "Use TLS/SSL : ", JCheckBox.class).isSelected());

        // SSL is off because this server speaks plain SMTP; only the right password connects.
        fill(dialog, "127.0.0.1", port, "trainer", "secret", false);
        assertEquals("Successfully connected", test(dialog));
        fill(dialog, "127.0.0.1", port, "trainer", "wrong", false);
        assertTrue(test(dialog).startsWith("Failed to Connect: "));
        // An empty port is expected to end in a connection failure rather than a field check.
        fill(dialog, "127.0.0.1", "", "trainer", "secret", false);
        assertTrue(test(dialog).startsWith("Failed to Connect: "));
        edt(dialog::dispose);
    }

    @Test
    public void saveStoresTheKeysAndReopenShowsThem() throws Exception {
        // Storing IRC_ENABLED=false first puts a known IRC key in the file, and through
        // startIRCClient it only disconnects. The key must survive the SMTP save below.
        Properties irc = new Properties();
        irc.setProperty("IRC_ENABLED", "false");
        manager.setIRCConfiguration(irc);
        JDialog dialog = openDialog();
        fill(dialog, "127.0.0.1", port, "trainer", "secret", false);
        click(find(dialog, javax.swing.JButton.class, "Save"));
        assertEquals("Configuration Saved Successfully", answer());

        Properties stored = Utils.loadConfiguration();
        assertEquals(port, stored.getProperty("SMTP_PORT"));
        assertEquals("false", stored.getProperty("SMTP_SSL"));
        // The password is stored encrypted, so the raw value differs from what was typed.
        assertNotEquals("secret", stored.getProperty("SMTP_PASS"));
        // setSMTPConfiguration merges its keys into the stored ones, so the IRC key is still
        // there.
        assertEquals("false", stored.getProperty("IRC_ENABLED"));

        JDialog reopened = openDialog();
        assertEquals("127.0.0.1", field(reopened, "Host Name / IP Address : ", JTextField.class).getText());
        // The reopened dialog shows the password decrypted again.
        assertEquals("secret", new String(field(reopened, "Password : ", JPasswordField.class).getPassword()));
        assertFalse(field(reopened, "Use TLS/SSL : ", JCheckBox.class).isSelected());
        edt(reopened::dispose);
    }
}
